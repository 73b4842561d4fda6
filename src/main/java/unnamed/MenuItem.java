/*
 * Picks one of six fixed command labels by index; which must be 0 to 5, else indexing throws.
 */
package unnamed;

public final class MenuItem
{
    private String labels[] = {
        "CÔNG KÍCH ", "KỸ NĂNG ", "MA PHÁP ", "TRẠNG THÁI ", "ĐỐI THOẠI ", "CHỜ ĐỢI "
    };
    String text;
    int index;

    MenuItem(int which)
    {
        text = null;
        index = 0;
        text = labels[which];
        index = which;
    }
}
