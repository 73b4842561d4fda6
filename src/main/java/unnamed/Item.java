package unnamed;

/**
 * The element type of the canvas's items array. The array's slots are only ever nulled, so the
 * class holds nothing.
 */
final class Item
{
}
