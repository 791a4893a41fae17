public final class SkillBuffer extends Button {
    public int kind;
}
