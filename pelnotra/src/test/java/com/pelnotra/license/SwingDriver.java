/*
 * Helpers that let a UI test drive Swing from the test thread. onEdt runs a callable on the event
 * dispatch thread and returns its result or rethrows its exception. waitUntil polls a condition
 * through onEdt, and window uses waitUntil to wait for a showing window of a given type. find
 * walks a container's component tree depth first, and button and byTooltip narrow that search by
 * text or by tooltip prefix. clickInDialog combines window and button, then queues the click
 * instead of waiting for it.
 */
package com.pelnotra.license;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Finds the components of a shown window the way a user sees them, by their text or tooltip, and
 * works them on the event dispatch thread.
 */
class SwingDriver {

    /**
     * invokeAndWait blocks until the callable has run on the event dispatch thread. A checked
     * exception is caught inside the runnable, kept in failure and rethrown here, so the caller
     * gets the original exception and not a wrapper. invokeAndWait throws when it is called from
     * the event dispatch thread itself, so this helper works only from other threads.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 20 seconds, and each check runs on the event dispatch
        // thread that owns the components. The deadline is tested only after a failed check, so a
        // condition that turns true during the last sleep still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time.");
            }
            Thread.sleep(100);
        }
    }

    static <T extends Window> T window(Class<T> type, Predicate<T> test) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitUntil(() -> {
            for (Window window : Window.getWindows()) {
                // Windows that are hidden or disposed can still be in getWindows, so isShowing
                // filters them out; the first match in getWindows order wins.
                if (type.isInstance(window) && window.isShowing() && test.test(type.cast(window))) {
                    found.set(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    static JFrame frame(String title) throws Exception {
        return window(JFrame.class, frame -> title.equals(frame.getTitle()));
    }

    /**
     * Searches depth first in child order: a matching component is returned before its own
     * children are searched, and null means nothing matched. The root itself is never tested.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, button -> text.equals(button.getText()));
    }

    static <T extends JComponent> T byTooltip(Container root, Class<T> type, String tooltipStart) {
        return find(root, type, component -> component.getToolTipText() != null
                && component.getToolTipText().startsWith(tooltipStart));
    }

    /**
     * Clicks a button of the modal dialog that is showing; the click is queued, so a dialog that
     * it closes no longer blocks the caller.
     */
    static void clickInDialog(String buttonText) throws Exception {
        // Waits for any showing dialog with a button of that text. The queued click looks the
        // button up again when it runs.
        JDialog dialog = window(JDialog.class, d -> button(d, buttonText) != null);
        EventQueue.invokeLater(() -> button(dialog, buttonText).doClick());
    }
}
