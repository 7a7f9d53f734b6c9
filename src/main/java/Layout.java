// the texts of the chosen language, filled row by row by GameState.parseTextTable
public class Layout {
    /**
     * Static, so every screen reads one shared set of texts; which language fills them is decided
     * by the flag chosen at start.
     */
    public static String[] modeIntros;
    public static String[] nameRows;
    public static String extraText;
    public static String quitQuestion;
    /**
     * With language 4 chosen, the tests read "Ja" here instead of "Yes".
     */
    public static String yesText;
    public static String noText;
    public static String goodbyeText;
    public static String exitQuestion;
    public static String tryItText;
    public static String resumeText;
    public static String spareText;
    public static String spareText2;
    public static String[] softKeys;
    public static String[] lessonTexts;
    public static String helpText;
    public static String[] creditLines;
    public static String[] optionLabels;
    public static String[] slotTexts;
    public static String[] bannerRows;
    public static String highScoreText;
    public static String allClearedText;
}
