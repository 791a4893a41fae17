/**
 * Base of the on-screen elements: it keeps a bounds rectangle, enabled and hoverable flags, an
 * image link and a parent, and leaves drawing to subclasses. pick hit-tests only this widget,
 * makeCurrent moves the runtime target to the resolved widget and passes GameCore.switchFocus the
 * difference between the depths of the two image chains, and deselect drops the target again.
 * onChange saves position, size, bounds or hoverable into a Resampler's history and later writes
 * them back, handing other property types to Listener.
 */
public abstract class Widget extends Listener{
    public short width;

    public short height;

    public boolean enabled;

    /**
     * pick returns null for a widget with this off, and onChange type 5 saves and restores it as
     * bit 0.
     */
    public boolean hoverable=true;

    public short posX;

    public short posY;

    public Button image;

    public Widget parent;

    public boolean dirty;

    // Style code the widget is drawn with (GameCore.applyStyle).
    public int style;

    public Widget(){
        enabled=true;
    }

    public abstract void render(DrawContext context);

    /**
     * With keep true nothing happens; otherwise the runtime target is cleared only if it is this
     * widget.
     */
    public void deselect(boolean keep){
        if ((!keep)){
            GameRuntime runtime=GameCore.app.runtime;
            if (runtime.target==this){
                runtime.clearTarget();
            }
        }
    }

    /**
     * Tests only this widget, not any children: it returns itself when enabled, hoverable and hit
     * at x, y, and null otherwise.
     */
    public Widget pick(short x, short y) {
        Widget w;
        if ((enabled) && ((hoverable && GameCore.hitTest(x, y, this))))
            w=this;
        else
            w=null;

        return w;
    }

    public void onShow(){};

    public void onHide(){}

    public Widget resolve(){
        return this;
    }

    /**
     * Both chains are followed through image, each widget counting itself, so a widget with no
     * image has depth 1; the runtime target must be non-null here, as the old chain is walked
     * without a check. Focus moving from depth 1 to depth 3 passes 2.
     */
    public void makeCurrent(){
        GameRuntime runtime=GameCore.app.runtime;
        Widget current=this.resolve();
        Widget previous=runtime.target;
        runtime.target=current;

        // depth of each widget in its chain
        Widget link=current;
        int depth=0;
        do{
            depth+=1;
        }
        while((link=link.image)!=null);

        Widget previousLink=previous;
        int previousDepth=0;
        do{
            previousDepth+=1;
        }
        while((previousLink=previousLink.image)!=null);

        GameCore.switchFocus(previous, current, depth-previousDepth);
    }

    /** Event hook of GameUtil.dispatchEvent; true when consumed. */
    public boolean handleEvent(Widget source, int code, int value){
        return false;
    }

    /** Fallback hook tried after handleEvent; true when consumed. */
    public boolean handleDefault(Widget source, int code, int value){
        return false;
    }

    public boolean canAccept(Widget widget, int event, int data){
        return false;
    }

    public boolean canDrop(Widget widget, int event, int data){
        return false;
    }

    /**
     * With reverse false the current value is stored in history[4] and [5]; with reverse true a
     * value is written back. Types 1 to 5 return early, and any other type goes on to
     * Listener.onChange.
     */
    public void onChange(int type, boolean reverse, Resampler sampler){
        if(reverse){

            // The x and y of type 1, the width and height of types 2 and 3.
            short horizontal=0;
            short vertical=0;
            if((type==1)||(type==2)||(type==3)){

                int[] history=sampler.history;
                // A nonzero relative flag adds the stored offset from history[4] and [5] to the
                // base values in [0] and [1].
                if(sampler.relative!=0)
                    horizontal=(short)(history[0]+history[4]);
                else
                    horizontal=(short)history[0];

                if(sampler.relative!=0)
                    vertical=(short)(history[1]+history[5]);
                else
                    vertical=(short)history[1];
            }

            switch (type){
                case 1:
                    GameUtil.setPositionAndRefresh(horizontal,vertical,this);
                    return;
                case 2:
                    GameUtil.setSizeAndRefresh(horizontal,vertical,this);
                    return;
                case 3:
                    // Type 3 keeps the center fixed: posX 10, width 40 and a new width of 20 give a
                    // new x of 10+20-10 = 20.
                    GameCore.setBounds((short)(posX+(width>>1)-(horizontal>>1)),(short)(posY+(height>>1)-(vertical>>1)),horizontal,vertical,this);
                    return;
                case 4:{
                    // Type 4 restores a full rectangle built from the sampler by
                    // GameUtil.computeBounds.
                    short[] rect=GameUtil.computeBounds(sampler);
                    GameCore.setBounds(rect[0],rect[1],rect[2],rect[3],this);
                    return;
                }
                case 5:{
                    boolean flag;
                    // Type 5 reads bit 0 of the sampler flags as the hoverable state.
                    if((GameCore.readFlags(sampler) & 1)!=0){
                        flag=true;
                    }
                    else{
                        flag=false;
                    }
                    GameCore.setHoverable(flag,this);
                    return;
                }
                default:
                    break;
            }
        }else{
            switch (type){
                case 1:
                    sampler.history[4]=posX;
                    sampler.history[5]=posY;
                    return;
                case 2:
                case 3:
                    sampler.history[4]=width;
                    sampler.history[5]=height;
                    return;
                case 4:
                    // Type 4 hands all four bounds values to GameUtil.setTailShorts instead of the
                    // two history slots.
                    GameUtil.setTailShorts(posX,posY,width,height,sampler);
                    return;
                case 5:{
                    int bit;
                    if(hoverable){
                        bit=1;
                    }
                    else{
                        bit=0;
                    }

                    sampler.history[4]=bit;
                    return;
                }
                default:
                    break;
            }
        }

        super.onChange(type,reverse,sampler);
    }
}
