/*
 * Holds one question row as LearningDao.getQuestion loads it, with empty strings and zeros as
 * defaults.
 */
package app.db;

public class Question {
    public int qid = 0;
    public String question = "";
    public String answer = "";
    public String hint = "";
    public String description = "";
    public String wavFileName = "";
    public String pronounce = "";
    public int mode = 0;
    public int createTime = 0;
    public int updateTime = 0;

    /**
     * Returns the question text with each %-prefixed two-letter tag replaced by a bracketed
     * Japanese part-of-speech label. %av and %ad map to the same label, and text without tags
     * comes back unchanged.
     */
    public String expandPosTags() {
        return question
                .replace("%no", "【名詞】")
                .replace("%ve", "【動詞】")
                .replace("%aj", "【形容詞】")
                .replace("%av", "【副詞】")
                .replace("%ad", "【副詞】")
                .replace("%pp", "【前置詞】")
                .replace("%pn", "【代名詞】")
                .replace("%id", "【熟語】")
                .replace("%ot", "【その他】")
                .replace("%cj", "【接続詞】")
                .replace("%au", "【助動詞】")
                .replace("%rp", "【関係代名詞】")
                .replace("%pf", "【接頭詞】");
    }
}
