public final class GameRuntime extends Button {
  /** Drops the focus back to the runtime itself, so target is never left null. */
  public void clearTarget()
  {
    target = this;
  }
}
