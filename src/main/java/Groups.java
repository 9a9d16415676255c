/**
 * Holds one constant jagged int table with rows of three, six and one values.
 */
public interface Groups
{
    public static final int groupTable[][] = {
            {
                    1, 2, 3
            }, {
                    0, 12, 10, 5, 5, 11
            }, {
                    4
            }
    };
}
