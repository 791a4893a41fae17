/**
 * A softkey link: the command it sends (index), its slot position and its button; index and
 * target start as 0 and null.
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
