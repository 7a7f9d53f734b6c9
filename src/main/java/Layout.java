// the texts of the chosen language, filled row by row by GameState.parseTextTable
public class Layout {
    public static String[] headerRows;
    public static String[] nameRows;
    public static String extraText;
    public static String startText;
    public static String optionsText;
    public static String exitText;
    public static String pageText;
    public static String splashText;
    public static String hintText;
    public static String menuText;
    public static String spareText;
    public static String spareText2;
    public static String[] softKeys;
    public static String[] hintRows;
    public static String panelText;
    public static String[] creditLines;
    public static String[] optionLabels;
    public static String[] resultTexts;
    public static String[] bannerRows;
    public static String recordText;
    public static String recordTitle;
}
