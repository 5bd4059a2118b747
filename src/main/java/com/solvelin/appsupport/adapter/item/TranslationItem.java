package com.solvelin.appsupport.adapter.item;

/**
 * Wrapper for translation item
 */
public class TranslationItem {
	public String name; // res name, like app_name
	public int resourceId; // res id, like R.string.app_name, R.array.xyz, ...
	public String englishString; // value from original values/strings.xml
	public String foreignString; // value from foreign values-ro/strings.xml
	public String savedForeignString; // value from saved foreign values/res/strings.xml
	public String appForeignString; // value from INSTALLED APP values-ro/strings.xml
	public boolean translated; // tell if this translation message has been translated by modifying foreignString
	public boolean modified; // is different from savedForeignString
	
	public TranslationItem(String name) {
		super();
		this.name = name;
	}
	
	public void setForeignString(String foreignString) {
		this.foreignString = foreignString;
		// Throws on a null argument; modified is true whenever the text differs from the last
		// saved value.
		modified = !this.foreignString.equals(savedForeignString);
	}
	
	public void setTranslated(boolean translated) {
		this.translated = translated;
	}
	
	public void setSavedString(String savedForeignString) {
		this.savedForeignString = savedForeignString;
		// Loading a saved value resets the edit, so the item is unmodified afterwards.
		this.foreignString = this.savedForeignString;
		modified = false;
	}
	
	public boolean isDeleted() {
		// Requires both strings non-null; an empty translation or one equal to the app's own value
		// counts as deleted.
		return foreignString.length() == 0 || appForeignString.equals(foreignString);
	}
	
	/**
	 * Clear the foreign string when it equals the app's own value or lacks its "%1$s" sequences
	 */
	public void validateForeignString() {
		if (foreignString.equals(appForeignString)) {
			// An untranslated value equal to the app's value is kept and skips the placeholder
			// check.
			if (translated)
				setForeignString("");
			return;
		}
		validateForeignStringNotTranslatableSequences();
	}
	
	private void validateForeignStringNotTranslatableSequences() {
		String foreign1 = appForeignString;
		String foreign2 = foreignString;
		// Each "%1$s" in the app string needs one more in the foreign string, e.g. "a %1$s b %1$s"
		// against "x %1$s" is cleared on the second pass.
		while (foreign1.contains("%1$s")) {
			if (!foreign2.contains("%1$s")) {
				setForeignString("");
				return;
			}
			foreign1 = foreign1.substring(foreign1.indexOf("%1$s") + 4);
			foreign2 = foreign2.substring(foreign2.indexOf("%1$s") + 4);
		}
	}
	
	/**
	 * Only the fields are lower-cased, so the caller must pass the constraint already in lower
	 * case.
	 */
	public boolean contains(String constraintLowerCase) {
		if (foreignString != null && foreignString.toLowerCase().contains(constraintLowerCase))
			return true;
		if (englishString != null && englishString.toLowerCase().contains(constraintLowerCase))
			return true;
		
		return false;
	}
	
}
