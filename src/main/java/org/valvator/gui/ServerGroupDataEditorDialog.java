/*
 * Builds a modal form with a name field and a multi-select list of every known server, and lets
 * the caller read the outcome after the dialog closes. Given a group name, the form is prefilled
 * and the group's current members are preselected; without one it starts blank. OK validates the
 * name, records it and sets the OK flag before hiding, while Cancel only hides. Callers show the
 * dialog and, once the modal call returns, check isOkPressed before using getServerGroup and
 * getSelectedServers.
 */
package org.valvator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.valvator.core.MysqlServer;
import org.valvator.core.ServersManager;

/**
 * A dialog to edit (or add) a server group: its name and its servers. Passing no group to the
 * constructor means that a new group is added.
 */
public class ServerGroupDataEditorDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 1L;

    /**
     * The group's name: the edited one until a valid OK sets the new one.
     */
    private String serverGroup;

    /**
     * Stays false after Cancel or after the window is closed; only an OK with a non-blank name
     * sets it.
     */
    private boolean okPressed = false;

    private JTextField serverGroupNameField = new JTextField(20);
    private JList<MysqlServer> serverList = new JList<MysqlServer>();

    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton("Cancel");

    /**
     * Creates this dialog modally centered on the screen, to add a new group.
     */
    public ServerGroupDataEditorDialog() {
        this(null);
    }

    /**
     * Receive the name of a server group to edit
     * @param serverGroup server group to edit
     */
    public ServerGroupDataEditorDialog(String serverGroup) {
        super();

        this.serverGroup = serverGroup;

        setModal(true);
        // The icon is looked up through the system class loader, so it must be on the classpath at
        // resources/icon.gif.
        setIconImage(new ImageIcon(ClassLoader.getSystemResource("resources/icon.gif")).getImage());
        setSize(400, 300);
        setResizable(false);

        // The size is set first so the bounds read here are 400 by 300; on a 1920 by 1080 screen
        // the dialog lands at 760, 390.
        Dimension dim = getToolkit().getScreenSize();
        Rectangle abounds = getBounds();
        setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);

        // The list shows this array in order, so an index into the array is also a row index in
        // the list, which the preselection loop below depends on.
        MysqlServer[] servers = ServersManager.getInstance().getAllServers();
        serverList.setListData(servers);
        serverList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JPanel namePanel = new JPanel();
        JLabel l = new JLabel("Server group name: ");
        l.setLabelFor(serverGroupNameField);
        namePanel.add(l);
        namePanel.add(serverGroupNameField);

        JPanel serverPanel = new JPanel();
        serverPanel.setBorder(BorderFactory.createTitledBorder("Servers of the group"));
        serverPanel.setLayout(new BorderLayout());
        serverPanel.add(new JScrollPane(serverList), BorderLayout.CENTER);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout());
        controlPanel.add(okButton);
        controlPanel.add(cancelButton);

        setLayout(new BorderLayout());
        add(namePanel, BorderLayout.NORTH);
        add(serverPanel, BorderLayout.CENTER);
        add(controlPanel, BorderLayout.SOUTH);

        if (serverGroup == null) {
            setTitle("Add new server group");
            okButton.setText("Add server group");
        } else {
            setTitle("Edit server group " + serverGroup);
            okButton.setText("Save");
            serverGroupNameField.setText(serverGroup);
            // Membership is tested with contains, that is with MysqlServer's equals, against each
            // entry of the full server array.
            List<MysqlServer> members =
                Arrays.asList(ServersManager.getInstance().getServersByGroup(serverGroup));
            for (int i = 0; i < servers.length; i++) {
                if (members.contains(servers[i])) {
                    // addSelectionInterval adds to the existing selection, so each member found is
                    // selected without clearing the ones found before it.
                    serverList.addSelectionInterval(i, i);
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == cancelButton) {
            setVisible(false);
        } else if (e.getSource() == okButton) {
            // A blank or whitespace-only name shows an error and leaves the dialog open, with the
            // flag and the stored name unchanged.
            if (serverGroupNameField.getText().trim().isEmpty()) {
                JOptionPane.showMessageDialog(this, "The server group name cannot be empty",
                        "Error", JOptionPane.ERROR_MESSAGE);
            } else {
                serverGroup = serverGroupNameField.getText().trim();
                okPressed = true;
                setVisible(false);
            }
        }
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public String getServerGroup() {
        return serverGroup;
    }

    /**
     * Reads the list's current selection in list order, whether the dialog ended with OK or
     * Cancel.
     */
    public List<MysqlServer> getSelectedServers() {
        return serverList.getSelectedValuesList();
    }
}
