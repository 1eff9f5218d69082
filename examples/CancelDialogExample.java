import com.pelnotra.MoRe.CancelDialog;

import java.awt.EventQueue;

/**
 * Does a program's part with CancelDialog: opens it with the title and screen scaling factor given
 * as arguments, works on another thread until Cancel is clicked, then says so and closes it.
 */
public class CancelDialogExample {

    public static void main(String[] args) throws Exception {
        CancelDialog[] dialog = new CancelDialog[1];
        EventQueue.invokeAndWait(() -> {
            dialog[0] = new CancelDialog(args[0], Double.parseDouble(args[1]));
            dialog[0].setLocationRelativeTo(null);
            dialog[0].setVisible(true);
        });
        new Thread(() -> {
            int steps = 0;
            while (!dialog[0].isCancelRequested()) {
                steps++;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            System.out.println("Work cancelled after " + steps + " steps.");
            EventQueue.invokeLater(dialog[0]::dispose);
        }, "Work").start();
    }
}
