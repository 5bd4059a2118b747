# Counts the words of a sentence
def count_words(text):
    counts = {}
    for word in text.lower().split():
        counts[word] = counts.get(word, 0) + 1
    return counts


if __name__ == "__main__":
    sentence = "the quick brown fox jumps over the lazy dog"
    for word, n in sorted(count_words(sentence).items()):
        print(f"{word}: {n}")
