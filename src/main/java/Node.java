/**
 * Chains menu nodes through next and drives navigation with the runtime's root and mode. Event
 * -110 activates a node. In mode 1 it unwinds the old chain from runtime.root and becomes the new
 * root. It then resets the counter, refreshes, shows the menu and sets mode 0. Event -109 walks
 * from the sender along next, cutting each link and sending -111, which unbinds that node's layer.
 * Event -108 is forwarded along next to the last node.
 */
public final class Node extends Button
{ public Node next;

  public final boolean handleEvent(Widget sender, int eventCode, int messageId)
  {
    switch (eventCode)
    {
    case -110:
    {
      GameRuntime runtime = GameCore.app.runtime;
      byte mode = runtime.mode;
      // In mode 1 the branch is the current root; otherwise it is this node's next.
      Node branch = mode != 1 ? next : runtime.root;

      if (branch != null)
      {
        // The branch's image is borrowed only when this node has none, and is then bound to this
        // node.
        Button branchImage = image == null ? branch.image : null;

        if (mode != 1)
        {
          if (mode == 2)
          {
            GameCore.bindLayer(null, branch);
          }
        }
        else
        {
          GameUtil.dispatchEvent(branch, -109, -1, this);
          runtime.root = this;
        }

        if (branchImage != null)
        {
          GameCore.bindLayer(branchImage, this);
        }
      }

      runtime.counter = 0;
      refresh();
      GameCore.menu().visible = true;
      runtime.mode = 0;

      return true;
    }
    case -111:
      GameCore.bindLayer(null, sender);
      return true;
    case -109:
    {
      // The walk stops only on reaching this node. Each step clears next before sending -111 with
      // the former next as target.
      for (Node branch = (Node) sender; branch != this;)
      {
        Node next = branch.next;
        branch.next = null;
        GameUtil.dispatchEvent(branch, -111, -1, next);
        branch = next;
      }

      return true;
    }
    case -108:
    {
      if (next != null)
      {
        GameCore.bindLayer(null, this);
        GameUtil.dispatchEvent(sender, eventCode, messageId, next);

        return true;
      }

      // At the end of the chain, the previous root's chain is unwound with -109, this node becomes
      // root and mode returns to 0.
      GameRuntime runtime = GameCore.app.runtime;
      GameUtil.dispatchEvent(runtime.root, -109, -1, this);
      runtime.root = this;
      runtime.mode = 0;
      GameRuntime current = GameCore.app.runtime;
      Node root = current.root;
      Node next = root.next;

      if (next != null)
      {
        GameRuntime active = GameCore.app.runtime;
        active.mode = 1;
        active.refresh();
        Menu menu = GameCore.menu();
        menu.visible = false;
        GameCore.openMenu((byte) 0, menu);
        GameUtil.dispatchEvent(active.root, -110, -3, next);
      } else
      {
        current.refresh();
        Menu menu = GameCore.menu();
        menu.visible = false;
        GameCore.openMenu((byte) 0, menu);
        current.root = null;
        GameCore.bindLayer(null, root);
      }

      return true;
    }
    default:
      break;
    }

    return false;
  }
}
