/*
 * Holds the game's Vietnamese display text as static string tables: speaker names, win and lose
 * condition text, rows of dialogue, menu and option labels, credits, key help and the opening
 * story. The class has no logic. Code in the same package reads the arrays directly by index, so
 * the order of entries is the contract, and reordering, inserting or removing one silently shifts
 * what a caller picks. The references are final, but the elements can still be reassigned by any
 * code in the package, so the arrays act as shared mutable state. All text is written as Unicode
 * escapes, so the characters do not depend on the encoding the source is compiled with.
 */
package unnamed;

/**
 * Every member is static and package-private, so only classes in this package can reach the
 * tables, and none of them needs an instance. The first read of any of these non-constant static
 * fields triggers class initialization, which also runs the static block below exactly once.
 */
public final class GameStrings {

    /**
     * Eight names. All but index 1 end with a space, so code that puts text straight after a name
     * gets a gap for indices 0 and 2 to 7 but none for index 1. For example, index 1 followed by a
     * word runs the two together.
     */
    static final String[] speakerNames = {"V\u00d4 K\u1ef4 ", "THU C\u00c1CH", "BINH L\u00cdNH ", "BINH TR\u01af\u1edcNG ", "X\u00cdCH LONG BINH TR\u01af\u1edcNG ", "X\u00cdCH LONG BINH ", "L\u1ea0C TIN ", "CU\u1ed2NG K\u1ef4 TH\u1ed0NG SO\u00c1I "};

    /**
     * Six entries. Indices 0 and 1 are identical strings, and indices 3 to 5 are empty. An index
     * from 3 to 5 therefore yields empty text rather than an ArrayIndexOutOfBoundsException, and
     * whatever draws it gets nothing to show.
     */
    static final String[] winConditions = {"SINH T\u1ed2N 3 HI\u1ec6P , \u0110\u1ecaCH TO\u00c0N DI\u1ec6T . ", "SINH T\u1ed2N 3 HI\u1ec6P , \u0110\u1ecaCH TO\u00c0N DI\u1ec6T . ", "\u0110\u1ecaCH TO\u00c0N DI\u1ec6T . ", "", "", ""};

    /**
     * Parallel to winConditions: both hold six entries with the last three empty, so one shared
     * index can read the pair without going out of bounds.
     */
    static final String[] loseConditions = {"NH\u00c2N V\u1eacT CH\u00c1NH T\u1eec VONG , THU C\u00c1CH T\u1eec VONG . ", "NH\u00c2N V\u1eacT CH\u00c1NH , THU TRONG T\u1eec VONG . ", "NH\u00c2N V\u1eacT CH\u00c1NH , THU TRONG , L\u1ea0C TIN/TH\u01a0 T\u1eec TR\u1eacN .", "", "", ""};

    /**
     * Eight rows of different lengths: 10, 8, 11, 3, 3, 3, 3, 3. Row 1 ends with three empty
     * strings, and rows 4 and 6 each end with two. A reader must bound the line index by
     * dialogueLines[row].length, not by a fixed count. For example, dialogueLines[3][3] throws,
     * while dialogueLines[1][5] returns an empty string. The row count matches the length of
     * speakerNames, so one index taken from either range stays in bounds for both.
     */
    static final String[][] dialogueLines = {{"MAU , CH\u00daNG TA NH\u1ea4T \u0110\u1ecaNH \u0110U\u1ed4I \u1ede QU\u00c2N PH\u1ea2N LO\u1ea0N C\u00d2N KH\u00d4NG C\u00d3 PHONG T\u1eceA TR\u01af\u1edaC C\u1eecA TH\u00c0NH TU\u00d4N RA \u0110I \uff01 N\u1ebeU KH\u00d4NG , TH\u00cc PH\u1ea2I C\u00d9NG C\u1ea2 C\u00c1 HO\u00c0NG GIA C\u1ea4M QU\u00c2N C\u00d9NG NHAU XONG \u0110\u1edcI \uff01 ", "T\u1ed0T L\u1eaeM \uff01 THU C\u00c1CH \uff01 B\u00c2Y GI\u1edc KH\u00d4NG PH\u1ea2I L\u00c0 O\u00c1N TR\u00c1CH \u0110\u00cdCH TH\u1edcI \u0110I\u1ec2M , CH\u00daNG TA B\u00c2Y GI\u1edc \u0110\u1ea6U TI\u00caN MU\u1ed0N L\u00c0M CH\u00cdNH L\u00c0 S\u1ed0NG S\u00d3T \uff01 M\u1eccI NG\u01af\u1edcI \u0110U\u1ed4I THEO \uff01 CH\u00daNG TA T\u1eea B\u1eaeC M\u00d4N PH\u00c1 V\u00d2NG V\u00c2Y \uff01 ", "KH\u00d4NG QUAN H\u1ec6 , TA \u0110\u00c3 S\u1edaM D\u1eb6N D\u00d2 H\u1eaeN N\u1ebeU NH\u01af G\u1eb6P CHUY\u1ec6N KH\u00d4NG MAY L\u1edcI C\u1ee6A , \u0110I B\u1eaeC M\u00d4N C\u00d9NG CH\u00daNG TA H\u1ed8I H\u1ee2P \uff01 ", "\u0110\u01af\u1ee2C R\u1ed2I \uff01 H\u00c3Y B\u1edaT S\u00c0M NG\u00d4N \u0110I \uff01 C\u00c1C HUYNH \u0110\u1ec6 , KH\u00d4NG MU\u1ed0N CH\u1ebeT \u0110\u00cdCH C\u0168NG THEO S\u00c1T LI\u1ec4U \uff01 CH\u00daNG TA TU\u00d4N RA \u0110I \uff01 ", "C\u00c1C NG\u01af\u01a0I MANG THEO B\u1eca TH\u01af\u01a0NG HUYNH \u0110\u1ec6 \u0110I TR\u01af\u1edaC \u0110I , CH\u00daNG TA T\u1edaI C\u1ea2N \u1ede PH\u00cdA SAU \uff01 ", "AN T\u00c2M M\u1ed8T CH\u00daT CH\u1eda N\u00d3NG \uff01 THU C\u00c1CH \uff01 \u0110\u00c2Y L\u00c0 DUY NH\u1ea4T \u0110\u00cdCH SINH L\u1ed8 \uff01 V\u00d4 LU\u1eacN NH\u01af TH\u1ebe N\u00c0O CH\u00daNG TA C\u0168NG MU\u1ed0N KI\u00caN TR\u00cc \u0110\u1ebeN CU\u1ed0I C\u00d9NG \uff01 C\u00c1C V\u1eca C\u00d9NG B\u00c0O \uff01 KI\u00caN TR\u00cc N\u1eeeA M\u1ed8T C\u00c1I , CH\u00daNG TA KI\u00caN TR\u00cc \u0110\u00cdCH C\u00c0NG L\u00c2U , C\u00d3 TH\u1ec2 CH\u1ea0Y TR\u1ed0N \u0110\u00cdCH NG\u01af\u1edcI TH\u00cc C\u00c0NG NHI\u1ec0U \uff01", "NG\u01af\u01a0I N\u00c0Y MAN NG\u01afU \uff01 \u0110\u00c3 T\u1edaI \uff01 T\u1ed0T L\u1eaeM C\u00c1C V\u1eca , L\u00caN TINH TH\u1ea6N T\u1edaI \uff01\u2026\u2026 ", "\u2026\u2026\u2026\u2026 \u0110\u01af\u1ee2C R\u1ed2I \u2026\u2026\u2026\u2026 C\u00c1C HUYNH \u0110\u1ec6 \uff01 C\u00c1C NG\u01af\u01a0I XEM M\u1ed8T CH\u00daT TR\u00caN \u0110\u1ea4T , NH\u1eeeNG TH\u1ee8 N\u00c0Y B\u1edeI V\u00cc B\u1ea2O V\u1ec6 QU\u1ed0C GIA M\u00c0 HY SINH \u0110\u00cdCH \u0110\u1ed2NG B\u1ea0N , V\u00cc B\u1eccN H\u1ecc , C\u0168NG V\u00cc LI\u1ec4U T\u1ef0 CH\u00daNG TA , CH\u00daNG TA TUY\u1ec6T KH\u00d4NG TH\u1ec2 V\u00cc V\u1eacY BU\u00d4NG THA CHO \uff01 B\u00c2Y GI\u1edc CH\u1ec8 C\u00d3 PH\u00c1 V\u00d2NG V\u00c2Y M\u1edaI C\u00d3 M\u1ed8T \u0110\u01af\u1edcNG SINH C\u01a0 \uff01 CH\u1ec8 C\u1ea6N CH\u00daNG TA C\u00d2N S\u1ed0NG , CH\u00daNG TA TH\u00c1NH LONG QU\u1ed0C LI\u1ec0N C\u00d2N C\u00d3 HY V\u1eccNG \uff01 ", "MU\u1ed0N S\u1ed0NG \u0110\u00cdCH TR\u01af\u1edaC H\u1ebeT \u0110I M\u1ed8T B\u01af\u1edaC , M\u1eccI NG\u01af\u1edcI \u1ede C\u00d4I LAM B\u1ea2O H\u1ed8I H\u1ee2P \uff01\uff01\uff01 THU C\u00c1CH \uff01 L\u1ea0C TIN/TH\u01a0 \uff01 C\u00d9NG TA C\u1ea2N \u1ede PH\u00cdA SAU \uff01 ", "B\u1eaeT \u0110\u1ea6U \u0110I \uff01\uff01 "}, {"KH\u00d4NG PH\u1ea2I N\u00d3I T\u1ed0T L\u1eaeM , TAM HO\u00c0NG T\u1eec \u0110\u00cdCH QU\u00c2N \u0110\u1ed8I SAU \u0110\u00d3 CH\u1ea0Y T\u1edaI SAO ? TH\u1ebe N\u00c0O \u2026\u2026 T\u00caN NGU NG\u1ed0C N\u00c0Y HO\u00c0NG \u0110\u1ebe \uff01 SU\u1ed0T M\u01af\u1edcI V\u1ea0N C\u1ea4M QU\u00c2N , S\u1ebc \u0110\u1ec2 CHO H\u1eaeN NH\u01af V\u1eacY T\u1ed0NG T\u00c1NG LI\u1ec4U \uff01 \u0110\u00c2Y CH\u00cdNH L\u00c0 CH\u00daNG TA TH\u00c1NH LONG QU\u1ed0C M\u1ea0NH NH\u1ea4T TINH NHU\u1ec6 NHA \uff01", "BI\u1ebeT R\u1ed2I \uff01 L\u00c3O \u0110\u1ea0I \uff01 KIA L\u1ea0C TIN TI\u1ec2U T\u1eec KIA L\u00c0M SAO B\u00c2Y GI\u1edc ? TI\u1ec2U T\u1eec N\u00c0Y C\u0168NG \u0110\u1ee6 XUI X\u1ebaO , H\u1ebeT L\u1ea6N N\u00c0Y T\u1edaI L\u1ea6N KH\u00c1C H\u00d4M NAY \u0110ANG L\u00c0M NHI\u1ec6M V\u1ee4 \u2026\u2026 ", "TH\u00cc RA L\u00c0 NG\u01af\u01a0I \u0110\u00c3 S\u1edaM L\u00c0M PH\u00d2NG B\u1eca ? \uff01 HA HA , \u0110I THEO L\u00c3O \u0110\u1ea0I CH\u00cdNH L\u00c0 T\u1ec8NH T\u00c2M NHA \uff01", "CH\u1eda KH\u1ea8N TR\u01af\u01a0NG , L\u00c0 NG\u01af\u1edcI M\u00ccNH \uff01 ", "GH\u00ca T\u1edeM \uff01 X\u00cdCH LONG C\u00d4NG \u0110\u00cdCH QU\u00c2N QU\u00c2N PH\u1ea2N LO\u1ea0N C\u00c0NG T\u1ee4 C\u00c0NG NHI\u1ec0U \uff01 L\u1ea0C TIN/TH\u01a0 N\u00c0Y NGU NG\u1ed0C R\u1ed0T CU\u1ed8C \u0110ANG L\u00c0M G\u00cc ? \u0110\u1ebeN L\u00daC N\u00c0Y C\u00d2N CH\u01afA T\u1edaI \uff01 ", "", "", ""}, {"NG\u00d4 NGA \uff01\uff01\uff01\uff01 ", "GI\u1ebeT \uff01 ", "MAU , C\u00c1C HUYNH \u0110\u1ec6 \uff01 \u0110\u1ebeN B\u1eaeC M\u00d4N C\u00d3 L\u1ebc C\u00d2N C\u00d3 M\u1ed8T \u0110\u01af\u1edcNG SINH C\u01a0 \uff01 ", "KH\u00d4NG T\u1ed0T \uff01 C\u00d3 T\u00ccNH HU\u1ed0NG \uff01 CHU\u1ea8N B\u1eca CHI\u1ebeN \u0110\u1ea4U \uff01", "TH\u1eacT T\u1ed0T QU\u00c1 \uff01 L\u00c0 V\u00d4 K\u1ef4 T\u01af\u1edaNG QU\u00c2N C\u00d9NG THU C\u00c1CH T\u01af\u1edaNG QU\u00c2N \uff01 L\u00c0M TA S\u1ee2 GI\u1eacT M\u00ccNH \uff01 ", "HAI V\u1eca T\u01af\u1edaNG QU\u00c2N \u0110\u00cdCH \u00c2N \u0110\u1ee8C , CH\u00daNG TA M\u1ed8T \u0110\u00c1M V\u0168 L\u00c2M QU\u00c2N \u0110\u00cdCH HUYNH \u0110\u1ec6 C\u0168NG NH\u1eda K\u1ef8 \uff01 ", "HAI V\u1eca \u0110\u1ea0I NH\u00c2N B\u1ea2O TR\u1eccNG \uff01 ", "H\u1ed0NG \uff01 CHI\u1ebeN \u0110I \uff01 ", "V\u00d4 K\u1ef4 \u0110\u1ea0I NH\u00c2N \uff01 NG\u01af\u01a0I XEM \uff01 GI\u1ed0NG NH\u01af C\u00d3 M\u1ed8T \u0110\u1ed8I \u0110\u1eb6C BI\u1ec6T X\u00cdCH LONG QU\u00c2N \u0110\u1ed8I \u0110\u00c3 T\u1edaI \uff01 ", "NG\u00d4 NGA \uff01\uff01 ", "V\u00d4 K\u1ef4 \u0110\u1ea0I NH\u00c2N \uff01 "}, {"M\u1eccI NG\u01af\u1edcI \u0110I THEO V\u00d4 K\u1ef4 \u0110\u1ea0I NH\u00c2N \uff01\uff01 ", "A \uff01 KIA \u2026\u2026 \u0110\u00d3 L\u00c0 X\u00cdCH LONG C\u00d4NG \u0110\u00cdCH CU\u1ed2NG K\u1ef4 BINH \uff01 HO\u00c0N \u2026\u2026 XONG \u0110\u1edcI \uff01 L\u1ea0I L\u00c0 NH\u1eeeNG TH\u1ee8 KIA MA QU\u1ef6 \uff01 ", "\u0110\u1ea0I NH\u00c2N B\u1ea2O TR\u1eccNG \uff01 "}, {"C\u00d3 C\u1ea4M QU\u00c2N \u0110\u00cdCH B\u1ed8 \u0110\u1ed8I H\u01af\u1edaNG B\u1eaeC M\u00d4N T\u1edaI B\u00caN N\u00c0Y , CHU\u1ea8N B\u1eca CHI\u1ebeN \u0110\u1ea4U \uff01 NG\u01af\u01a0I NHANH \u0110I TH\u00d4NG B\u00c1O \u0110\u1ea0I SO\u00c1I , \u0110\u1eeaNG L\u00c0M CHO B\u1eccN H\u1ecc CH\u1ea0Y \uff01 ", "", ""}, {"OK \uff01 \u0110\u1ed8I TR\u01af\u1edeNG \uff01 ", "T\u01af\u1edaNG QU\u00c2N \uff01 L\u1ea0I C\u00d3 M\u1ed8T \u0110\u1ed8I C\u1ea4M QU\u00c2N H\u01af\u1edaNG B\u1eaeC C\u1eecA PH\u01af\u01a0NG H\u01af\u1edaNG DI \u0110\u1ed8NG LI\u1ec4U . ", "OK \uff01 T\u01af\u1edaNG QU\u00c2N \uff01 "}, {"V\u00d4 K\u1ef4 L\u00c3O \u0110\u1ea0I \uff01 LY T\u1eec \uff01 HA HA \uff01 TA C\u0168NG BI\u1ebeT C\u00c1C NG\u01af\u01a0I S\u1ebc KH\u00d4NG N\u00c9M XU\u1ed0NG TA B\u1ea4T K\u1ec2 \uff01 ", "", ""}, {"C\u00c1I G\u00cc \uff01 ? C\u00d2N KH\u00d4NG C\u00d3 B\u1eaeT L\u1ea0I B\u1eaeC M\u00d4N ? NH\u1eeeNG TH\u1ee8 N\u00c0Y T\u00caN \u0110\u00c1NG CH\u1ebeT \uff01 R\u00d5 R\u00c0NG CH\u1ec8 C\u00d3 NH\u01af V\u1eacY M\u1ed8T CH\u00daT NG\u01af\u1edcI , V\u1eaaN C\u00d2N \u1ede CHI\u1ebeN \u0110\u1ea4U \u2026\u2026 XEM RA TH\u00c1NH LONG C\u0168NG KH\u00d4NG PH\u1ea2I L\u00c0 NH\u01af V\u1eacY KH\u00d4NG CH\u1ecaU N\u1ed4I M\u1ed8T K\u00cdCH NHA \uff01", "\u0110\u00c1NG CH\u1ebeT , TI\u1ebeP T\u1ee4C NH\u01af V\u1eacY N\u1eeeA , CH\u00daNG TA TI\u00caU DI\u1ec6T H\u1ebeT TH\u00c1NH LONG C\u1ea4M QU\u00c2N TINH NHU\u1ec6 \u0110\u00cdCH K\u1ebe HO\u1ea0CH S\u1ebc KH\u00d4NG C\u00d3 \u00dd NGH\u0128A \uff01 ", "CU\u1ed2NG K\u1ef4 \u0110O\u00c0N \uff01 CHU\u1ea8N B\u1eca CHI\u1ebeN \u0110\u1ea4U \uff01 C\u00d9NG TA C\u00d9NG NHAU \u0110EM B\u1eaeC M\u00d4N CHE L\u1ea0I \uff01 "}};

    /**
     * Five labels, all but the last ending with a space. Anything that measures label widths to
     * centre or box them will count that space, so the last label measures slightly narrower than
     * its text alone would suggest.
     */
    static final String[] menuLabels = {"CHI\u1ebeN D\u1ecaCH TR\u1ea0NG HU\u1ed0NG ", "THI\u1ebeT TR\u00cd ", "TR\u1ee2 GI\u00daP ", "THO\u00c1T TR\u00d2 CH\u01a0I ", "HI\u1ec6P K\u1ebeT TH\u00daC"};

    /**
     * Six entries, one more than menuLabels. An index valid here, such as 5, is out of range
     * there, so the two arrays cannot share one cursor without a bound check. Index 3 is the only
     * entry with no trailing space.
     */
    static final String[] menuOptions = {"B\u1eaeT \u0110\u1ea6U TR\u00d2 CH\u01a0I ", "TR\u1ee2 GI\u00daP TIN T\u1ee8C ", "TIN T\u1ee8C ", "NHI\u1ec0U H\u01a0N TR\u00d2 CH\u01a0I", "TR\u00d2 CH\u01a0I THI\u1ebeT TR\u00cd ", "THO\u00c1T TR\u00d2 CH\u01a0I "};

    /**
     * Three lines. The first two begin with runs of spaces that belong to the string, so they
     * shift or widen any measured text. The last ends with two newline characters, which become
     * line breaks only if the drawing code splits or interprets them.
     */
    static final String[] creditLines = {"     Vi\u1ec7t h\u00f3a b\u1edfi translator01 - b\u1ea3n quy\u1ec1n sampleteam", "       translator01", "     Tam Qu\u1ed1c v\u00f4 song - \u0110i\u00eau Thuy\u1ec1n\n\n"};

    /**
     * Rows of the help screen (mode 3) and of menu 30 on the map: the keys the game reads.
     */
    static final String[] helpText = {"PH\u00cdM 2/4/6/8 : DI CHUY\u1ec2N ", "PH\u00cdM 5 : CH\u1eccN ", "PH\u00cdM TR\u00c1I : X\u00c1C \u0110\u1ecaNH , TH\u1ef0C \u0110\u01a0N ", "PH\u00cdM PH\u1ea2I : TR\u1ede V\u1ec0 ", "PH\u00cdM 0 : NH\u00c2N V\u1eacT K\u1ebe TI\u1ebeP "};

    /**
     * Five paragraphs in reading order. Index 1 is many times longer than the others, so any
     * screen showing these must wrap and probably page the text rather than draw each entry on one
     * line. Several entries end in an ellipsis or question mark with no trailing space.
     */
    static final String[] introStory = {"\u1ede \u0110\u1ea0I L\u1ee4C \u0110\u00d4NG PH\u01af\u01a0NG \u0110\u00cdCH TH\u00c1NH LONG QU\u1ed0C L\u00c2U D\u00c0I T\u1edaI NAY V\u1eaaN GI\u1eee V\u1eeeNG H\u00d2A B\u00ccNH , NH\u01afNG L\u00c0 M\u1ed8T TI\u1ebeNG VANG TH\u1eacT L\u1edaN PH\u00c1 V\u1ee0 L\u00c2U D\u00c0I S\u1ef0 Y\u00caN L\u1eb6NG . ", "TH\u00c1NH THI\u00caN L\u1ecaCH 29 N\u0102M 12 TH\u00c1NG , \u1ede V\u00c0O \u0110\u00d4NG PH\u01af\u01a0NG \u0110\u1ea0I L\u1ee4C T\u00c2Y B\u1eaeC \u0110\u00cdCH TH\u1ea2O NGUY\u00caN MAN T\u1ed8C B\u1eaeT \u0110\u1ea6U H\u01af\u1edaNG C\u00c1C N\u01af\u1edaC B\u1eaeT \u0110\u1ea6U X\u00c2M L\u01af\u1ee2C CHI\u1ebeN TRANH , MAN T\u1ed8C V\u01af\u01a0NG \u00c1 THU\u1eacT KH\u1ea4T \u1ef6 V\u00c0O KIA C\u01af\u1edcNG \u0110\u1ea0I QU\u00c2N S\u1ef0 V\u00d5 L\u1ef0C , V\u1eccNG \u0110\u1ed2 TH\u1ed0NG NH\u1ea4T \u0110\u00d4NG PH\u01af\u01a0NG \u0110\u1ea0I L\u1ee4C . \u1ede TR\u00caN \u0110\u1ea0I L\u1ee4C X\u1eec VU L\u00c3NH \u0110\u1ea0O \u0110\u1ecaA V\u1eca TH\u00c1NH LONG QU\u1ed0C V\u00cc \u0110\u1ed0I KH\u00c1NG MAN T\u1ed8C \u0110\u00cdCH X\u00c2M PH\u1ea0M , LI\u00caN HI\u1ec6P \u0110\u1ea0I L\u1ee4C C\u00c1C N\u01af\u1edaC PH\u1ea4N KH\u1edeI CH\u1ed0NG C\u1ef0 , V\u00cc V\u1eacY C\u1ea2 \u0110\u00d4NG PH\u01af\u01a0NG \u0110\u1ea0I L\u1ee4C L\u00c2M V\u00c0O M\u1ed8T M\u1ea2NH TRONG CHI\u1ebeN LO\u1ea0N . TR\u1ea2I QUA H\u01a0N L\u1ea6N CHI\u1ebeN TRANH , C\u00c1C N\u01af\u1edaC LI\u00caN QU\u00c2N R\u1ed0T C\u1ee4C TI\u00caU DI\u1ec6T TH\u1ea2O NGUY\u00caN MAN T\u1ed8C \u0110\u00cdCH X\u00c2M L\u01af\u1ee2C \u0110\u1ea0I QU\u00c2N , H\u00d2A B\u00ccNH TR\u1ede L\u1ea0I C\u1ea2 V\u00d9NG \u0110\u1ea4T . V\u1eacY M\u00c0 CU\u1ed8C CHI\u1ebeN TRANH N\u00c0Y C\u0168NG T\u1ea0O CHO V\u00d4 S\u1ed0 D\u00c3 T\u00c2M NH\u00c0 . TH\u00c1NH LONG \u0110\u1ebe QU\u1ed0C \u0110\u00cdCH H\u1ed2NG LONG C\u00d4NG T\u01af\u1edaC X\u00cdCH TRONG H\u1ea2I CH\u00cdNH L\u00c0 D\u1ef0A V\u00c0O \u1ede CHI\u1ebeN LO\u1ea0N TRUNG \u0110\u00cdCH CHI\u1ebeN C\u00d4NG TR\u1ede TH\u00c0NH \u1ee6NG BINH T\u1ef0 TR\u1eccNG \u0110\u00cdCH NH\u1ea4T PH\u01af\u01a0NG H\u00c0O M\u1ea0NH , B\u00c2Y GI\u1edc QU\u00c1 \u0110\u1ed8 B\u00c0NH TR\u01af\u1edaNG \u0110\u00cdCH QUY\u1ec0N L\u1ee2I D\u1ee4C V\u1eccNG R\u1ed0T C\u1ee4C \u0110\u1ec2 CHO H\u1eaeN \u0110EM TAY \u0110\u01afA V\u1ec0 PH\u00cdA TH\u00c1NH LONG \u0110\u1ebe QU\u1ed0C \u0110\u00cdCH V\u01af\u01a0NG T\u1eccA \uff01 NH\u00c2N V\u1eacT CH\u00c1NH V\u00d4 K\u1ef4 V\u1ed0N L\u00c0 H\u00c0N C\u1eecA \u0110\u00cdCH M\u1ed8T B\u00ccNH TH\u01af\u1edcNG KI\u1ebeM KH\u00c1CH , C\u0168NG \u0110ANG LO\u1ea0N TH\u1ebe TRONG NGH\u00caNH \u0110\u00d3N THU\u1ed8C V\u1ec0 H\u1eaeN \u0110\u00cdCH K\u1ef2 NG\u1ed8 \u2026\u2026", "C\u00d3 V\u00c0I NG\u01af\u1edcI , NH\u1ea4T \u0110\u1ecaNH L\u00c0 V\u00cc LO\u1ea0N TH\u1ebe M\u00c0 SINH . N\u1ebeU NH\u01af \u1ede TH\u00c1I B\u00ccNH TH\u1ecaNH TH\u1ebe , H\u1eaeN C\u00d3 L\u1ebc CH\u1ec8 L\u00c0 V\u00c2N V\u00c2N CH\u00daNG SANH TRUNG \u0110\u00cdCH B\u00ccNH TH\u01af\u1edcNG M\u1ed8T TH\u00c0NH VI\u00caN , V\u1eacY M\u00c0 M\u1ed8T KHI LO\u1ea0N TH\u1ebe L\u1ea0I T\u1edaI , H\u1eaeN \u0110EM NH\u01af TI\u1ec0M LONG XU\u1ea4T UY\u00caN M\u00c0 NH\u1ea4T PHI TR\u00d9NG THI\u00caN \uff01", "C\u1ed4 X\u01afA \u0110\u00cdCH \u0110\u00d4NG PH\u01af\u01a0NG \u0110\u1ebe QU\u1ed0C G\u1eb6P PH\u1ea2I KH\u00d4NG TI\u1ec0N H\u1ea0O KI\u1ebeP , H\u00d9NG QUAN THI\u00caN TUY\u1ebeN TH\u1ea4T TH\u1ee6 , TH\u1ea2O NGUY\u00caN NGO\u1ea0I T\u1ed8C X\u00c2M L\u1ea4N , HO\u00c0NG \u0110\u1ebe NG\u1ef0 GI\u00c1 TH\u00c2N CHINH , CHI\u1ebeN B\u1ea0I B\u1ece M\u00ccNH , C\u00c1C \u0110\u1ea0I M\u00d4N PHI\u1ec6T TH\u1eeaA D\u1ecaP TRANH QUY\u1ec0N \u0110O\u1ea0T L\u1ee2I , HO\u00c0NG QUY\u1ec0N DANH T\u1ed2N TH\u1eacT VONG \u2026\u2026", "NH\u00ccN M\u1ed8T NG\u01af\u1edcI B\u00ccNH TH\u01af\u1edcNG , NH\u01af TH\u1ebe N\u00c0O \u1ede LO\u1ea0N TH\u1ebe TRONG T\u1eeaNG B\u01af\u1edaC M\u1ed8T \u0110I TH\u00d4NG QUY\u1ec0N L\u1ee2I T\u1ed8T C\u00d9NG . ", "H\u1eaeN \u0110\u1ed0I V\u1edaI M\u01afA GI\u00d3 PHI\u00caU DI\u00caU \u0110\u00cdCH \u0110\u00d4NG PH\u01af\u01a0NG \u0110\u1ebe QU\u1ed0C \u0110\u1ebeN T\u1ed8T C\u00d9NG \u00dd V\u1eca NH\u01af TH\u1ebe N\u00c0O ? L\u00c0 TRUNG H\u01afNG \u0110\u1ebe QU\u1ed0C \u0110\u00cdCH TRUNG TH\u1ea6N L\u01af\u01a0NG T\u01af\u1edaNG ? C\u00d2N L\u00c0 PHI\u00caN TH\u1ee6 VI V\u00c2N PH\u00daC TH\u1ee6 VI V\u0168 \u0110\u00cdCH LO\u1ea0N TH\u1ebe KI\u00caU H\u00d9NG ?"};

    static {
        // Tables built here but never stored
        String[] commandLabels = {"C\u00d4NG K\u00cdCH ", "\u0110\u1eb6C K\u1ef8 ", "MA PH\u00c1P", "\u0110\u1ea0O C\u1ee4 ", "\u0110\u1ed0I THO\u1ea0I ", "\u0110\u1ee2I KY "};

        // The arrays in this block are locals: they exist only while the initializer runs, so
        // editing them changes nothing that other classes can see. Only the fields above are
        // reachable from elsewhere. This one has two entries.
        String[] startOptions = {"M\u1edaI TR\u00d2 CH\u01a0I ", "TI\u1ebeP T\u1ee4C TR\u00d2 CH\u01a0I "};

        // Three entries. Only the last has no trailing space.
        String[] infoOptions = {"TR\u00d2 CH\u01a0I TIN T\u1ee8C ", "THAO T\u00c1C N\u00d3I R\u00d5 ", "TR\u00d2 CH\u01a0I TH\u00d4NG TIN"};

        // Each label ends with a colon character and a space, so a value appended directly follows
        // the colon with one space between them.
        String[] gameInfoLabels = {"TR\u00d2 CH\u01a0I \u00c2M HI\u1ec6U \uff1a ", "TR\u1ee2 GI\u00daP \u0110\u1ec0 K\u1ef2 \uff1a "};

        // Five map data paths, each starting with a slash, the absolute form that
        // Class.getResourceAsStream resolves from the classpath root rather than relative to the
        // package. Indices 1 to 4 equal the same indices of foregroundMaps, and only index 0
        // differs between the two arrays.
        String[] mapPaths = {"/map/map0_b.map", "/map/m1.map", "/map/m2.map", "/map/n0.map", "/map/n1.map"};

        // Five image paths meant to line up index by index with mapPaths. Indices 1 and 2 name the
        // same file, as do indices 3 and 4, so two map paths share each of those images.
        String[] mapImages = {"/map/map0_b.png", "/map/m0.png", "/map/m0.png", "/map/n0.png", "/map/n0.png"};

        // Same length and order as mapPaths. From index 1 on, the entries are identical to
        // mapPaths, so only the first pair names separate background and foreground files.
        String[] foregroundMaps = {"/map/map0_f.map", "/map/m1.map", "/map/m2.map", "/map/n0.map", "/map/n1.map"};

        // Matches mapImages entry for entry except index 0, mirroring how foregroundMaps differs
        // from mapPaths only at its first entry.
        String[] foregroundImages = {"/map/map0_f.png", "/map/m0.png", "/map/m0.png", "/map/n0.png", "/map/n0.png"};

        // Two labels that share the same opening text and colon and differ only in the name that
        // follows.
        String[] taskLabels = {"NHI\u1ec6M V\u1ee4 \uff1a TI\u00caU DI\u1ec6T T\u1edc GI\u00c1C ", "NHI\u1ec6M V\u1ee4 \uff1a TI\u00caU DI\u1ec6T \u0110\u1ed4NG TR\u00c1C "};
    }

    /**
     * Package-private, empty and without parameters. The class keeps no instance state, so an
     * instance gives access to nothing beyond the static tables.
     */
    GameStrings() {
    }
}
