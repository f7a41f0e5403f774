/*
 * Shows a modal form with five fields for a MySQL server's name, host, port, username and
 * password. The fields are filled from the given MysqlServer when editing and left blank when
 * adding. Pressing the OK button runs isDataValid, which stops at the first bad field and shows an
 * error box. Only when every check passes are the values written into the server: a fresh object
 * in add mode, or the caller's own instance in edit mode. Then okPressed is set and the dialog is
 * hidden. Because the dialog is modal, setVisible(true) blocks the caller until the dialog is
 * hidden; the caller then reads isOkPressed and getServer.
 */
package org.valvator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.valvator.core.MysqlServer;

/**
 * A dialog to edit (or add) a server. Passing null to the constructor means that a new
 * server is added, passing an existing server means editing its details.
 *
 */
public class ServerDataEditorDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Server being edited. It is null in add mode until OK creates one, and Cancel resets it to
     * null, so getServer returns null after Cancel even in edit mode.
     */
    private MysqlServer server;

    /**
     * Set only after an OK press with valid data; Cancel or closing the window leaves it false.
     */
    private boolean okPressed = false;

    private JTextField serverNameField = new JTextField(20);
    private JTextField serverHostField = new JTextField(20);
    private JTextField serverPortField = new JTextField(20);
    private JTextField serverUsernameField = new JTextField(20);
    private JPasswordField serverPasswordField = new JPasswordField(20);

    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton("Cancel");

    /**
     * Creates this dialog modally centered on the screen. No server is given, so a new one is
     * considered.
     */
    public ServerDataEditorDialog() {
        this(null);
    }

    /**
     * Receive a {@link MysqlServer} instance to edit
     * @param server server to edit
     */
    public ServerDataEditorDialog(MysqlServer server) {
        super();

        this.server = server;

        setModal(true);
        setIconImage(new ImageIcon(ClassLoader.getSystemResource("resources/icon.gif")).getImage());
        setSize(500, 220);
        setResizable(false);

        // Centering uses the 500x220 size set just above: on a 1920x1080 screen the dialog lands
        // at (710, 430).
        Dimension dim = getToolkit().getScreenSize();
        Rectangle abounds = getBounds();
        setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);

        JPanel dataPanel = new JPanel();
        dataPanel.setLayout(new SpringLayout());
        JLabel l = new JLabel("Server name: ", SwingConstants.TRAILING);
        l.setLabelFor(serverNameField);
        dataPanel.add(l);
        dataPanel.add(serverNameField);

        l = new JLabel("Server host: ", SwingConstants.TRAILING);
        l.setLabelFor(serverHostField);
        dataPanel.add(l);
        dataPanel.add(serverHostField);

        l = new JLabel("Server port: ", SwingConstants.TRAILING);
        l.setLabelFor(serverPortField);
        dataPanel.add(l);
        dataPanel.add(serverPortField);

        l = new JLabel("Username: ", SwingConstants.TRAILING);
        l.setLabelFor(serverUsernameField);
        dataPanel.add(l);
        dataPanel.add(serverUsernameField);

        l = new JLabel("Password: ", SwingConstants.TRAILING);
        l.setLabelFor(serverPasswordField);
        dataPanel.add(l);
        dataPanel.add(serverPasswordField);

        // The 5 rows by 2 columns must match the five label/field pairs added above, so adding a
        // field means changing the row count.
        SpringUtilities.makeCompactGrid(dataPanel, // parent
                5, 2, // rows, cols
                6, 6, // initX, initY
                6, 6); // xPad, yPad

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout());
        controlPanel.add(okButton);
        controlPanel.add(cancelButton);

        setLayout(new BorderLayout());
        JPanel box = new JPanel();
        box.add(new JLabel(new ImageIcon(ClassLoader.getSystemResource("resources/server.png"))));
        box.add(dataPanel);
        add(box, BorderLayout.CENTER);
        add(controlPanel, BorderLayout.SOUTH);

        // Null selects add mode: blank fields and an "Add server" button. Otherwise the fields are
        // pre-filled from the server, with the int port shown as text.
        if (server == null) {
            setTitle("Add new server");
            okButton.setText("Add server");
        } else {
            setTitle("Edit server " + server.getName());
            okButton.setText("Save");
            serverNameField.setText(server.getName());
            serverHostField.setText(server.getHost());
            serverPortField.setText(String.valueOf(server.getPort()));
            serverUsernameField.setText(server.getUsername());
            serverPasswordField.setText(server.getPassword());
        }
    }

    /**
     * Checks the fields in order and returns false at the first failure after showing its error,
     * so the user sees one message per attempt. Name, host and username are trimmed before
     * testing; the password is not, so a password of only spaces passes.
     */
    private boolean isDataValid() {
        if (serverNameField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "The server name cannot be empty", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // \w covers ASCII letters, digits and underscore: "db 01_a" passes, while "db-01" or
        // "db.local" fails.
        if (!serverNameField.getText().trim().matches("[\\w _]*")) {
            JOptionPane.showMessageDialog(this,
                    "The server name can contains only alphanumeric characters, spaces and underscores.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (serverHostField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "The server host cannot be empty", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A non-number ("abc" throws NumberFormatException) and an out-of-range port ("0" or
        // "70000" throw the plain Exception) land in the same catch; "3306" passes.
        try {
            int port = Integer.parseInt(serverPortField.getText().trim());
            if (port < 1 || port > 65535) {
                throw new Exception();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "The server port must be an integer number",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (serverUsernameField.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "The username cannot be empty", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (new String(serverPasswordField.getPassword()).isEmpty()) {
            JOptionPane.showMessageDialog(this, "The password cannot be empty", "Error",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Cancel drops the server reference and hides the dialog, which returns control to the
        // caller blocked in setVisible.
        if (e.getSource() == cancelButton) {
            server = null;
            setVisible(false);
        } else if (e.getSource() == okButton) {
            if (isDataValid()) {
                // In add mode the object starts with id 0 and empty fields; only the setters below
                // fill it, and its id stays 0 here.
                if (server == null) {// adding a new server
                    server = new MysqlServer(0, null, null, 0, null, null);
                }
                server.setName(serverNameField.getText().trim());
                server.setHost(serverHostField.getText().trim());
                // This parse cannot fail, because isDataValid has just accepted the same trimmed
                // text.
                server.setPort(Integer.parseInt(serverPortField.getText().trim()));
                server.setUsername(serverUsernameField.getText().trim());
                // In edit mode these setters change the caller's MysqlServer directly, before
                // anything is saved.
                server.setPassword(new String(serverPasswordField.getPassword()));
                okPressed = true;
                setVisible(false);
            }
        }
    }

    /**
     * Read this only after the dialog is hidden, and check isOkPressed first. A cancelled dialog
     * returns null here, and a window closed in edit mode returns the unchanged original.
     */
    public MysqlServer getServer() {
        return server;
    }

    public boolean isOkPressed() {
        return okPressed;
    }
}
