/**
 * A soft key: the command it sends (0 hides the key), the child of its button shown as its label
 * (position), and the button.
 */
public final class Link{
    public int command;

    public ImageLoader target;

    public Button button;

    public int position;

    public Link(){
        super();
    }
}
