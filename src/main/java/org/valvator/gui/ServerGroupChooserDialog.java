/*
 * Shows a modal startup dialog listing the server groups from ServersManager in a combo box,
 * preselecting the one saved as the defaultServerGroup property. The constructor builds the window
 * and shows it, so construction blocks until the user confirms with Connect or Enter, closes the
 * window, or quits. Quitting ends the process through System.exit. The configuration button opens
 * server management and then reloads the groups. After the constructor returns,
 * getSelectedServerGroup yields the chosen group only if Connect or Enter was used. The icon label
 * beside the combo box acts as a button that stores the current choice as the new default.
 */
package org.valvator.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.valvator.core.ServersManager;

/**
 * A dialog that is shown at the start of the application to choose the desired server group
 * to connect to. 
 */
public class ServerGroupChooserDialog extends JDialog implements ItemListener, ActionListener,
    KeyListener, MouseListener {

    private static final long serialVersionUID = 1L;

    private JComboBox serverGroupComboBox = new JComboBox<String>();
    private JButton okButton = new JButton("Connect");
    private JButton cancelButton = new JButton("Quit");
    private JButton configureButton = new JButton("Server configuration");
    private JLabel makeDefault = new JLabel(new ImageIcon(ClassLoader.getSystemResource("resources/default.png")));

    /**
     * Set by onOk; while it is false, getSelectedServerGroup returns null.
     */
    private boolean okPressed = false;

    public ServerGroupChooserDialog() {
        super();
        setTitle("Choose server group");
        setModal(true);
        setIconImage(new ImageIcon(ClassLoader.getSystemResource("resources/icon.gif")).getImage()); // NOi18N
        setSize(350, 150);

        // The position is computed from the 350x150 size set above, before pack() resizes the
        // dialog: on a 1920x1080 screen the top-left corner is (785, 465).
        Dimension dim = getToolkit().getScreenSize();
        Rectangle abounds = getBounds();
        setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);

        // Starts disabled; itemStateChanged enables it once the combo box holds a selection.
        okButton.setEnabled(false);
        // Registered before refreshServerGroupComboBox, so the selection made while filling the
        // box reaches itemStateChanged and enables Connect. A combo box selects its first added
        // item.
        serverGroupComboBox.addItemListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        configureButton.addActionListener(this);
        makeDefault.addMouseListener(this);
        makeDefault.setToolTipText("Make current selection my default server group");

        refreshServerGroupComboBox();

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(configureButton);

        JPanel boxPanel = new JPanel();
        boxPanel.add(serverGroupComboBox);
        boxPanel.add(makeDefault);

        JPanel labelPanel = new JPanel();
        labelPanel.add(new JLabel("Choose the server group you want to connect to."));

        setLayout(new BorderLayout());
        add(labelPanel, BorderLayout.NORTH);
        add(boxPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        serverGroupComboBox.addKeyListener(this);

        pack();
        serverGroupComboBox.requestFocusInWindow();
        // The dialog is modal, so this call blocks until the dialog is hidden; the constructor
        // returns only after that, or never if Quit exits.
        setVisible(true);
    }

    /**
     * Populates the combobox with the actual server groups
     */
    private void refreshServerGroupComboBox() {
        // Stays null if reading the property fails. The box is still filled, but only the
        // automatic first-item selection applies.
        String defaultServerGroup = null;
        try {
            defaultServerGroup = Application.getProperty("defaultServerGroup", null);
        } catch (Exception e) {
            Application.showError("Unable to read the user setting for the default server group: "
                + e.getMessage());
        }

        // Clearing first lets this run again after server configuration without duplicate entries.
        // Removing the items also clears the selection, which disables Connect until a new item is
        // added.
        serverGroupComboBox.removeAllItems();
        String[] serverGroups = ServersManager.getInstance().getServerGroups();
        for (String sg : serverGroups) {
            serverGroupComboBox.addItem(sg);
            // select default if exists
            if (defaultServerGroup != null && defaultServerGroup.equals(sg)) {
                // With default "prod" and groups ["dev", "prod"], "dev" is selected when added,
                // then the selection switches to "prod" here.
                serverGroupComboBox.setSelectedItem(sg);
            }
        }
    }

    public static void main(String[] args) {
        new ServerGroupChooserDialog();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == serverGroupComboBox) {
            // Enabled exactly when some group is selected; an empty combo box leaves Connect
            // disabled.
            okButton.setEnabled(serverGroupComboBox.getSelectedItem() != null);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            // Quit ends the whole application, not just the dialog.
            System.exit(0);
        } else if (e.getSource() == okButton) {
            onOk();
        } else if (e.getSource() == configureButton) {
            // The management dialog is modal, so setVisible blocks until it closes. The refresh
            // afterwards picks up groups added, renamed or removed there.
            ServerManagementDialog smd = new ServerManagementDialog();
            smd.setVisible(true);
            refreshServerGroupComboBox();
        }
    }

    /**
     * Returns null when the dialog was closed without confirming. Otherwise it returns the combo
     * box's current item, which is null if there were no groups.
     */
    public String getSelectedServerGroup() {
        if (okPressed) {
            return (String) serverGroupComboBox.getSelectedItem();
        } else {
            return null;
        }
    }

    private void onOk() {
        okPressed = true;
        setVisible(false);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getSource() == serverGroupComboBox) {
            // Enter in the combo box confirms the same way as Connect.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                onOk();
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {}

    @Override
    public void keyTyped(KeyEvent e) {}

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == makeDefault) {
            // With no selection nothing is stored; otherwise the choice is written as
            // defaultServerGroup for the next start.
            String selectedServerGroup = (String) serverGroupComboBox.getSelectedItem();
            if (selectedServerGroup != null) {
                try {
                    Application.setProperty("defaultServerGroup", selectedServerGroup);
                } catch (Exception e1) {
                    Application.showError("Unable to save the user preference for the default server group: "
                            + e1.getMessage());
                }
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void mouseEntered(MouseEvent e) {
        if (e.getSource() == makeDefault) {
            // While the pointer is over the label, the hand cursor is set on the whole dialog to
            // show that the label is clickable; mouseExited restores the default.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (e.getSource() == makeDefault) {
            this.setCursor(Cursor.getDefaultCursor());
        }
    }
}
