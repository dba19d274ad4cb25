/*
 * Substring search in which a lone Hangul initial consonant in the query matches any syllable that
 * starts with it, while every other character pair is compared case-insensitively. isChoseong and
 * isHangulSyllable choose the comparison for each pair, and toChoseong reduces a syllable to its
 * initial through CHOSEONGS.
 */
package co.cyrovio.flattimer.prefs;

public class HangulMatcher {
    private static final char[] CHOSEONGS = {
            0x3131, // ㄱ
            0x3132, // ㄲ
            0x3134, // ㄴ
            0x3137, // ㄷ
            0x3138, // ㄸ
            0x3139, // ㄹ
            0x3141, // ㅁ
            0x3142, // ㅂ
            0x3143, // ㅃ
            0x3145, // ㅅ
            0x3146, // ㅆ
            0x3147, // ㅇ
            0x3148, // ㅈ
            0x3149, // ㅉ
            0x314A, // ㅊ
            0x314B, // ㅋ
            0x314C, // ㅌ
            0x314D, // ㅍ
            0x314E  // ㅎ
    };

    /**
     * 한글 음절의 초성을 추출한다.
     */
    private static char toChoseong(char c) {
        final int hangulOffset = 0xAC00;
        final int jungseongCount = 21;
        final int jongseongCount = 28;

        // Each initial covers 21 × 28 = 588 consecutive syllables, so '나' (U+B098) gives (0xB098 −
        // 0xAC00) / 588 = 1176 / 588 = 2, that is CHOSEONGS[2]; only valid for syllables, which is
        // why matchesChoseong checks isHangulSyllable first.
        return CHOSEONGS[(c - hangulOffset) / (jungseongCount * jongseongCount)];
    }

    private static boolean isChoseong(char c) {
        for (char choseong : CHOSEONGS) {
            if (choseong == c)
                return true;
        }

        return false;
    }

    private static boolean isHangulSyllable(char c) {
        return (0xAC00 <= c && c <= 0xD7A3); //제일 처음 '가' : U+AC00, 제일 끝 '힣' : U+D7A3
    }

    public static boolean matchesChoseong(String target, String query) {
        // range is the last start index at which the query still fits; an empty query matches any
        // target at start 0.
        final int range = target.length() - query.length();
        int queryLength = query.length();
        boolean matched;

        if (range < 0)
            return false;

        for (int start = 0; start <= range; ++start) {
            int targetIndex = start;
            int end = targetIndex + queryLength;
            int queryIndex = 0;

            for (matched = true; targetIndex < end; ++targetIndex, ++queryIndex) {
                // 초성검색 : 단일 초성이 음절 초성과 일치하는지 검사한다
                if (isChoseong(query.charAt(queryIndex)) && isHangulSyllable(target.charAt(targetIndex))) {
                    // For query "ㄴㅂ" and target "나비", each query initial equals the initial of the
                    // syllable under it, so start 0 matches.
                    if (toChoseong(target.charAt(targetIndex)) != query.charAt(queryIndex)) {
                        matched = false;
                        break;
                    }
                    continue;
                }

                // 초성이 아닌 경우 기존 검색 방식으로 동작
                char targetChar = target.toLowerCase().charAt(targetIndex);
                char queryChar = query.toLowerCase().charAt(queryIndex);
                if (targetChar != queryChar) {
                    matched = false;
                    break;
                }
            }
            if (matched)
                return true;
        }
        return false;
    }
}
