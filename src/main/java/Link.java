/**
 * Holds an index and a target; both start as 0 and null.
 */
public final class Link{
    public int index;

    public ImageLoader target;

    public Button button;

    public int position;

    public Link(){
        super();
    }
}
