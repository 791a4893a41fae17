public final class Profile {
}
