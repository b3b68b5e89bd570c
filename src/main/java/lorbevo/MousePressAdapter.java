package lorbevo;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse presses to the viewer's mousePressed; other mouse events are ignored.
 */
final class MousePressAdapter
extends MouseAdapter {
    private KView4 view;

    MousePressAdapter(KView4 view) {
        this.view = view;
    }

    @Override
    public final void mousePressed(MouseEvent event) {
        this.view.mousePressed(event);
    }
}
