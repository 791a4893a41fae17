/**
 * The mode-0 sprite widget of a unit's data (frame entry 15), attached to layer 7.
 */
public final class SkillBuffer extends Button {

    public int kind;
}
