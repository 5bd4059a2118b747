/*
 * Defines how PHP source is highlighted and which shortcuts the editor toolbar offers for it. The
 * constructor adds regex rules to the inherited patternDataArrayList, one rule for each token
 * kind: PHP tags, block comments, strings, line comments, keywords and numbers. Each rule pairs a
 * pattern with a color and an integer whose meaning lies in PatternData. updatePattern() is then
 * called once the list is complete. The two static keyword strings serve twice: joined into the
 * keyword regex, and listed separately on the toolbar around the shared and snippet entries.
 */
package com.calvimex.codeeditor.syntax.filetype;

import java.util.ArrayList;

public class PhpSyntax extends Syntax {

    /**
     * Instance initializers run after super(...) returns and before the rest of the constructor
     * body, so this field is already built when the keyword rule uses it. The two static constants
     * it joins are set at class initialization, so their later position in the file does not
     * matter.
     */
    String allKeywords = startKeywords + "|" + endKeywords;

    /**
     * The fixed name "php" and the caller's flag go to the base class; everything after that call
     * only adds rules and sets fields.
     */
    public PhpSyntax(boolean backgroundThreadEnabled) {
        super("php", backgroundThreadEnabled);

        documentationUrl = "https://www.w3schools.com/php/default.asp";

        // php opening and closing tags
        patternDataArrayList.add(new PatternData(inlineFlags("s") + nonCapturingGroup("<\\?\\B|<\\?php\\b|\\B\\?>"), colorKeyword2, 0));

        // block comments; the "s" flag lets . match newlines as well
        patternDataArrayList.add(new PatternData(inlineFlags("s") + "/\\*.*?\\*/", colorComment, 2));

        // Each alternative consumes a backslash pair or a single character, and the lazy
        // quantifier tries the closing quote first at every step. For 'it\'s', the pair \' is
        // taken by the second alternative, so that quote does not close the match, and the match
        // ends at the final quote.
        String strSingleString = "'" + quantifiedGroup("\\\\[^']|\\\\'|.", "*?") + "'";
        // Same construction as the single-quoted form, with the escaped quote being \" instead of
        // \'.
        String strDoubleString = "\"" + quantifiedGroup("\\\\[^\"]|\\\\\"|.", "*?") + "\"";
        // single- and double-quoted strings, matched non-greedily
        patternDataArrayList.add(new PatternData(strSingleString + "|" + strDoubleString, colorString, 1));

        // line comments
        patternDataArrayList.add(new PatternData(nonCapturingGroup("//|#") + ".*", colorComment, 2));

        // The \b on both sides stops matches inside longer words. In "$arrayx", "array" matches
        // but the trailing \b fails before 'x', so nothing is colored. For "array_map", the longer
        // entry is tried first and matches whole. Even if the shorter "array" were tried first, it
        // would fail at the \b before '_' and the engine would backtrack.
        patternDataArrayList.add(new PatternData("\\b" + nonCapturingGroup(allKeywords) + "\\b", colorKeyword, 1));

        // The number may start with a digit at a word boundary, or with a dot not preceded by a
        // word character, as in " .5". It is followed by digits, an optional fraction and an
        // optional px or em suffix, and must end at a word boundary. For example, "12.5px" matches
        // in full.
        String strNumeric = nonCapturingGroup("\\B\\.\\d|\\b\\d") + "\\d*\\.?\\d*" + nonCapturingGroup("px|em") + "?\\b"; // numbers with optional units
        // The alternatives are tried in order. "3." followed by a space or the end of text matches
        // the first, because \B holds between two non-word characters. For "3.5" that \B fails
        // between '.' and '5', so the second alternative takes it. For "0x1F", the second
        // alternative reaches '0', then fails its closing \b because '0' and 'x' are both word
        // characters. The engine then falls through to the hexadecimal alternative, which matches
        // the whole literal.
        patternDataArrayList.add(new PatternData(nonCapturingGroup(
                nonCapturingGroup("\\b\\d\\d*\\.\\B") + "|"
                        + nonCapturingGroup(strNumeric) + "|"
                        + nonCapturingGroup("\\b0x[\\da-fA-F]+\\b") // hexadecimal numbers
        ), colorNumber, 0));


        // Called last, once every rule above is in patternDataArrayList.
        updatePattern();
    }

    /**
     * These entries feed the keyword regex unescaped, so they must stay plain words with no regex
     * metacharacters. On the toolbar they come before the shared keywords.
     */
    private static final String startKeywords = "true|false|null|NULL|return";
    /**
     * Same rules as startKeywords: pipe-separated and inserted into the regex as-is. "yield from"
     * holds a space, so it matches only with exactly one space between the words. On the toolbar
     * these entries come after both snippets.
     */
    private static final String endKeywords = "__construct|__halt_compiler|__toString|abs|abstract|acos|acosh|addAttribute|addChild|addcslashes|addslashes|affected_rows|and|array_change_key_case|array_chunk|array_column|array_combine|array_count_values|array_diff_assoc|array_diff_key|array_diff_uassoc|array_diff_ukey|array_diff|array_fill_keys|array_fill|array_filter|array_flip|array_intersect_assoc|array_intersect_key|array_intersect_uassoc|array_intersect_ukey|array_intersect|array_key_exists|array_keys|array_map|array_merge_recursive|array_merge|array_multisort|array_pad|array_pop|array_product|array_push|array_rand|array_reduce|array_replace_recursive|array_replace|array_reverse|array_search|array_shift|array_slice|array_splice|array_sum|array_udiff_assoc|array_udiff_uassoc|array_udiff|array_uintersect_assoc|array_uintersect_uassoc|array_uintersect|array_unique|array_unshift|array_values|array_walk_recursive|array_walk|array|arsort|as|asin|asinh|asort|asXML|atan|atan2|atanh|attributes|autocommit|base_convert|basename|begin_transaction|bin2hex|bindec|boolval|break|cal_days_in_month|cal_from_jd|cal_info|cal_to_jd|callable|case|catch|ceil|change_user|character_set_name|chdir|checkdate|checkdnsrr|chgrp|children|chmod|chop|chown|chr|chroot|chunk_split|class|clearstatcache|clone|close|closedir|closelog|commit|compact|connect_errno|connect_error|connect|connection_aborted|connection_status|connection_timeout|const|constant|continue|convert_cyr_string|convert_uudecode|convert_uuencode|copy|cos|cosh|count_chars|count|count|crc32|crypt|current|data_seek|date_add|date_create_from_format|date_create|date_date_set|date_default_timezone_get|date_default_timezone_set|date_diff|date_format|date_get_last_errors|date_interval_create_from_date_string|date_interval_format|date_isodate_set|date_modify|date_offset_get|date_parse_from_format|date_parse|date_sub|date_sun_info|date_sunrise|date_sunset|date_time_set|date_timestamp_get|date_timestamp_set|date_timezone_get|date_timezone_set|date|debug_backtrace|debug_print_backtrace|debug_zval_dump|debug|decbin|dechex|declare|decoct|default|define_syslog_variables|define|defined|deg2rad|delete|die|dir|dirname|disk_free_space|disk_total_space|diskfreespace|dns_check_record|dns_get_mx|dns_get_record|do|doubleval|dump_debug_info|each|easter_date|easter_days|echo|echo|else|elseif|empty|empty|end|enddeclare|endfor|endforeach|endif|endswitch|endwhile|errno|error_clear_last|error_get_last|error_list|error_log|error_reporting|error|eval|Exception|exit|exp|explode|expm1|extends|extract|ezmlm_hash|fclose|feof|fetch_all|fetch_array|fetch_assoc|fetch_field_direct|fetch_field|fetch_fields|fetch_lengths|fetch_object|fetch_row|fflush|fgetc|fgetcsv|fgets|fgetss|field_count|field_seek|file_exists|file_get_contents|file_put_contents|file|fileatime|filectime|filegroup|fileinode|filemtime|fileowner|fileperms|filesize|filetype|filter_has_var|filter_id|filter_input_array|filter_input|filter_list|filter_var_array|filter_var|final|finally|floatval|flock|floor|flush|fmod|fn|fnmatch|fopen|for|foreach|fpassthru|fprintf|fputcsv|fputs|fread|frenchtojd|fscanf|fseek|fsockopen|fstat|ftell|ftp_alloc|ftp_cdup|ftp_chdir|ftp_chmod|ftp_close|ftp_connect|ftp_delete|ftp_exec|ftp_fget|ftp_fput|ftp_get_option|ftp_get|ftp_login|ftp_mdtm|ftp_mkdir|ftp_mlsd|ftp_nb_continue|ftp_nb_fget|ftp_nb_fput|ftp_nb_get|ftp_nb_put|ftp_nlist|ftp_pasv|ftp_put|ftp_pwd|ftp_quit|ftp_raw|ftp_rawlist|ftp_rename|ftp_rmdir|ftp_set_option|ftp_site|ftp_size|ftp_ssl_connect|ftp_systype|ftruncate|function|fwrite|get_browser|get_charset|get_client_info|get_client_stats|get_client_version|get_connection_stats|get_defined_vars|get_host_info|get_html_translation_table|get_proto_info|get_resource_type|get_server_info|get_server_version|getCode|getcwd|getdate|getDocNamespaces|getFile|gethostbyaddr|gethostbyname|gethostbynamel|gethostname|getLine|getMessage|getmxrr|getName|getNamespaces|getPrevious|getprotobyname|getprotobynumber|getrandmax|getservbyname|getservbyport|gettimeofday|getTrace|getTraceAsString|gettype|glob|global|gmdate|gmmktime|gmstrftime|goto|gregoriantojd|header_register_callback|header_remove|header|headers_list|headers_sent|hebrev|hebrevc|hex2bin|hexdec|highlight_file|highlight_string|hrtime|html_entity_decode|htmlentities|htmlspecialchars_decode|htmlspecialchars|http_response_code|hypot|idate|if|ignore_user_abort|implements|implode|in_array|include|include_once|inet_ntop|inet_pton|info|init|insert_id|instanceof|insteadof|intdiv|interface|intval|ip2long|is_array|is_bool|is_callable|is_countable|is_dir|is_double|is_executable|is_file|is_finite|is_float|is_infinite|is_int|is_integer|is_iterable|is_link|is_long|is_nan|is_null|is_numeric|is_object|is_readable|is_real|is_resource|is_scalar|is_string|is_uploaded_file|is_writable|is_writeable|isset|isset|jddayofweek|jdmonthname|jdtofrench|jdtogregorian|jdtojewish|jdtojulian|jdtounix|jewishtojd|join|json_decode|json_encode|json_last_error_msg|json_last_error|juliantojd|key|kill|krsort|ksort|lcfirst|lcg_value|lchgrp|lchown|levenshtein|libxml_clear_errors|libxml_disable_entity_loader|libxml_get_errors|libxml_get_last_error|libxml_set_external_entity_loader|libxml_set_streams_context|libxml_use_internal_errors|link|linkinfo|list|list|localeconv|localtime|log|log10|log1p|long2ip|lstat|ltrim|mail|max|md5_file|md5|metaphone|microtime|min|mkdir|mktime|money_format|more_results|move_uploaded_file|mt_getrandmax|mt_rand|mt_srand|multi_query|namespace|natcasesort|natsort|new|next_result|next|nl_langinfo|nl2br|number_format|ob_clean|ob_end_clean|ob_end_flush|ob_flush|ob_get_clean|ob_get_contents|ob_get_flush|ob_get_length|ob_get_level|ob_get_status|ob_gzhandler|ob_implicit_flush|ob_list_handlers|ob_start|octdec|opendir|openlog|options|or|ord|output_add_rewrite_var|output_reset_rewrite_vars|pack|parse_ini_file|parse_ini_string|parse_str|pathinfo|pclose|pfsockopen|php_strip_whitespace|pi|ping|poll|popen|pos|pow|preg_filter|preg_grep|preg_last_error|preg_match_all|preg_match|preg_quote|preg_replace_callback_array|preg_replace_callback|preg_replace|preg_split|prepare|prev|print|print_r|print|printf|private|protected|public|query|quoted_printable_decode|quoted_printable_encode|quotemeta|rad2deg|rand|range|readdir|readfile|readlink|real_connect|real_escape_string|real_query|realpath_cache_get|realpath_cache_size|realpath|reap_async_query|refresh|registerXPathNamespace|rename|require|require_once|reset|restore_error_handler|restore_exception_handler|rewind|rewinddir|rmdir|rollback|round|rsort|rtrim|saveXML|scandir|select_db|serialize|set_charset|set_error_handler|set_exception_handler|set_file_buffer|set_local_infile_default|set_local_infile_handler|set_socket_blocking|setcookie|setlocale|setrawcookie|settype|sha1_file|sha1|show_source|shuffle|similar_text|simplexml_import_dom|simplexml_load_file|simplexml_load_string|sin|sinh|sizeof|sleep|socket_get_status|socket_set_blocking|socket_set_timeout|sort|soundex|sprintf|sqlstate|sqrt|srand|sscanf|ssl_set|stat|stat|static|stmt_init|store_result|str_getcsv|str_ireplace|str_pad|str_repeat|str_replace|str_rot13|str_shuffle|str_split|str_word_count|strcasecmp|strchr|strcmp|strcoll|strcspn|stream_bucket_prepend|stream_context_create|stream_context_get_default|stream_context_get_options|stream_context_get_params|stream_context_set_default|stream_context_set_options|stream_context_set_params|stream_copy_to_stream|stream_filter_append|stream_filter_prepend|stream_filter_register|stream_filter_remove|stream_get_contents|stream_get_filters|stream_get_line|stream_get_meta_data|stream_get_transports|stream_get_wrappers|stream_is_local|stream_isatty|stream_notification_callback|stream_register_wrapper|stream_resolve_include_path|stream_select|stream_set_blocking|stream_set_chunk_size|stream_set_read_buffer|stream_set_timeout|stream_set_write_buffer|stream_socket_accept|stream_socket_client|stream_socket_enable_crypto|stream_socket_get_name|stream_socket_pair|stream_socket_recvfrom|stream_socket_sendto|stream_socket_server|stream_socket_shutdown|stream_supports_lock|stream_wrapper_register|stream_wrapper_restore|stream_wrapper_unregister|strftime|strip_tags|stripcslashes|stripos|stripslashes|stristr|strlen|strnatcasecmp|strnatcmp|strncasecmp|strncmp|strpbrk|strpos|strptime|strrchr|strrev|strripos|strrpos|strspn|strstr|strtok|strtolower|strtotime|strtoupper|strtr|strval|substr_compare|substr_count|substr_replace|substr|switch|symlink|sys_getloadavg|syslog|tan|tanh|tempnam|thread_id|thread_safe|throw|time_nanosleep|time_sleep_until|time|timezone_abbreviations_list|timezone_identifiers_list|timezone_location_get|timezone_name_from_abbr|timezone_name_get|timezone_offset_get|timezone_open|timezone_transitions_get|timezone_version_get|tmpfile|touch|trait|trigger_error|trim|try|uasort|ucfirst|ucwords|uksort|umask|uniqid|unixtojd|unlink|unpack|unserialize|unset|unset|use|use_result|user_error|usleep|usort|utf8_decode|utf8_encode|var|var_dump|var_export|vfprintf|vprintf|vsprintf|warning_count|while|wordwrap|xml_error_string|xml_get_current_byte_index|xml_get_current_column_number|xml_get_current_line_number|xml_get_error_code|xml_parse_into_struct|xml_parse|xml_parser_create_ns|xml_parser_create|xml_parser_free|xml_parser_get_option|xml_parser_set_option|xml_set_character_data_handler|xml_set_default_handler|xml_set_element_handler|xml_set_end_namespace_decl_handler|xml_set_external_entity_ref_handler|xml_set_notation_decl_handler|xml_set_object|xml_set_processing_instruction_handler|xml_set_start_namespace_decl_handler|xml_set_unparsed_entity_decl_handler|xor|xpath|yield|yield from|zip_close|zip_entry_close|zip_entry_compressedsize|zip_entry_compressionmethod|zip_entry_filesize|zip_entry_name|zip_entry_open|zip_entry_read|zip_open|zip_read";

    /**
     * The comparison is exact and case-sensitive, so "PHP" gives false. Because the call is made
     * on the literal, a null extension also gives false instead of throwing.
     */
    public static boolean hasExtension(String extension) {
        return "php".equals(extension);
    }

    /**
     * Builds a new list on each call, in this order: startKeywords, the keywords shared with Java,
     * the two snippets, then endKeywords.
     */
    @Override
    public ArrayList<KeywordData> getToolbarKeywords() {
        ArrayList<KeywordData> arrayList = new ArrayList<>();

        add(arrayList, startKeywords);
        addCommonToolbarJavaPhpKeywords(arrayList);

        // In the inserted text, offset 9 falls just before "(", after "function" and its space.
        arrayList.add(new KeywordData("function..", "function () {\n    \n}", 9));

        // The text starts "try {", then a newline, then four spaces, so offset 10 falls right
        // after that indent, inside the empty try body.
        arrayList.add(new KeywordData("try..catch", "try {\n    \n} catch (Throwable $e) {\n    \n}", 10));

        add(arrayList, endKeywords);

        return arrayList;
    }

    /**
     * Returns a new list each time: the shared symbols first, then the one PHP-specific entry.
     */
    @Override
    public ArrayList<KeywordData> getToolbarSymbols() {
        ArrayList<KeywordData> arrayList = new ArrayList<>();

        addCommonToolbarSymbols(arrayList);

        // "$" is added because every PHP variable name starts with it.
        arrayList.add(new KeywordData("$"));

        return arrayList;
    }

}
