/*
 * Gives one timer a small window that both shows and drives its schedule. The task pushes its
 * name, period and running state in, and Start, Stop and Enter in the field call back into the
 * task, which may refuse them. Only the task's refusals and text that is not a number are caught;
 * both become the message line instead of propagating.
 */
package com.mathworks.timer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The window of one timer: its Period in seconds, and Start and Stop buttons. The buttons and the
 * field act on the task through its FromGui methods; the task shows its own changes here through
 * setTitle, setRate, start and stop. The window is shown only when the host shows it.
 */
public class TimerGui extends JFrame implements ActionListener {
    private TimerTask task;
    /**
     * Package-private so that tests can type into the field, click the buttons and read the
     * message.
     */
    JTextField periodField = new JTextField(8);
    JButton startButton = new JButton("Start");
    JButton stopButton = new JButton("Stop");
    JLabel message = new JLabel(" ");

    public TimerGui(TimerTask task) {
        super(task.getName());
        this.task = task;
        JPanel controls = new JPanel();
        controls.add(new JLabel("Period (s):"));
        controls.add(periodField);
        controls.add(startButton);
        controls.add(stopButton);
        getContentPane().add(controls, BorderLayout.CENTER);
        getContentPane().add(message, BorderLayout.SOUTH);
        periodField.addActionListener(this);
        startButton.addActionListener(this);
        stopButton.addActionListener(this);
        // The window begins in the stopped state, and the task switches it through start() when it
        // runs.
        stop();
        pack();
    }

    /**
     * Shows the period, given in milliseconds, in seconds.
     */
    public void setRate(int rate) {
        // Dividing by 1000. keeps the fraction: 250 ms shows as 0.25, where integer division would
        // show 0.
        periodField.setText(String.valueOf(rate / 1000.));
    }

    /**
     * Shows the timer as running: only Stop is enabled.
     */
    public void start() {
        showRunning(true);
    }

    /**
     * Shows the timer as stopped: Start and the period can be used.
     */
    public void stop() {
        showRunning(false);
    }

    /**
     * The period can be edited only while stopped, matching the task, which refuses Period changes
     * while running.
     */
    private void showRunning(boolean running) {
        startButton.setEnabled(!running);
        stopButton.setEnabled(running);
        periodField.setEnabled(!running);
    }

    /**
     * Start, Stop and a period entered in the field. A refusal is shown in the window.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == startButton) {
                // The window switches state only after the task accepts. A refusal throws first,
                // so the buttons keep their old state.
                task.startFromGui();
                start();
            } else if (e.getSource() == stopButton) {
                task.stopFromGui();
                stop();
            } else {
                // Enter in the field lands here, and the text is in seconds. Text such as 'soon'
                // fails parseDouble before the task sees it.
                task.setRateFromGui(Double.parseDouble(periodField.getText()));
            }
            // Clears a message left by an earlier refused action.
            message.setText(" ");
        } catch (TimerTaskException ex) {
            message.setText(ex.getMessage());
        } catch (NumberFormatException ex) {
            message.setText("'" + periodField.getText() + "' is not a number.");
        }
    }
}
