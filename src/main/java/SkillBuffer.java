public final class SkillBuffer {
}
