public final class Transform {
}
