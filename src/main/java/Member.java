public final class Member {
}
