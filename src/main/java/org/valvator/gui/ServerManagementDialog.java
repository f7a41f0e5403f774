/*
 * Manages the user's stored MySQL servers and server groups in a modal window with two lists, each
 * with add, edit and remove buttons. Every change goes through a modal editor dialog
 * (ServerDataEditorDialog or ServerGroupDataEditorDialog) or a confirmation box, then is passed to
 * the ServersManager singleton. After each successful change the affected list is reloaded from
 * ServersManager, so it shows the stored state rather than local edits. Edit and remove buttons
 * start disabled and follow each list's selection through valueChanged; a left double-click on an
 * entry also opens its editor. Failures from ServersManager are reported through
 * Application.showError, and the list is not reloaded.
 */
package org.valvator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.valvator.core.MysqlServer;
import org.valvator.core.ServersManager;

/**
 * This dialog provides a mean of management for user's servers and server groups
 */
public class ServerManagementDialog extends JDialog implements MouseListener, ActionListener,
    ListSelectionListener {

    private static final long serialVersionUID = 1L;

    /**
     * Holds MysqlServer objects, which the default cell renderer shows through each object's
     * toString().
     */
    private JList<MysqlServer> serverList = new JList<MysqlServer>();
    private JButton addServerButton = new JButton("Add new server");
    private JButton editServerButton = new JButton("Edit");
    private JButton removeServerButton = new JButton("Remove");

    /**
     * Holds group names as plain strings; editing and removal pass the name to ServersManager.
     */
    private JList<String> serverGroupList = new JList<String>();
    private JButton addServerGroupButton = new JButton("Add new server group");
    private JButton editServerGroupButton = new JButton("Edit");
    private JButton removeServerGroupButton = new JButton("Remove");

    public ServerManagementDialog() {
        super();

        setTitle("Server Management");
        setIconImage(new ImageIcon(ClassLoader.getSystemResource("resources/icon.gif")).getImage());

        setSize(700, 300);
        setModal(true);

        // Center the dialog
        Dimension dim = getToolkit().getScreenSize();
        Rectangle abounds = getBounds();
        // Uses the 700x300 size set above: on a 1920x1080 screen the dialog is placed at (610,
        // 390).
        setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);

        // --------- server list instantiation
        reloadServerList();
        // mouseClicked handles double-clicks and valueChanged handles selection changes.
        serverList.addMouseListener(this);
        serverList.addListSelectionListener(this);
        // Single-interval mode still allows a contiguous multi-row selection. getSelectedValue
        // then yields the lowest-index row, so edit and remove act on that row only.
        serverList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        serverList.setLayoutOrientation(JList.VERTICAL);

        addServerButton.addActionListener(this);
        // Disabled until valueChanged sees a selection, so the button handlers find a selected
        // server.
        editServerButton.setEnabled(false);
        editServerButton.addActionListener(this);
        removeServerButton.setEnabled(false);
        removeServerButton.addActionListener(this);

        // -------- server groups instantiation
        reloadServerGroupList();
        serverGroupList.addMouseListener(this);
        serverGroupList.addListSelectionListener(this);
        serverGroupList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        serverGroupList.setLayoutOrientation(JList.VERTICAL);

        addServerGroupButton.addActionListener(this);
        editServerGroupButton.setEnabled(false);
        editServerGroupButton.addActionListener(this);
        removeServerGroupButton.setEnabled(false);
        removeServerGroupButton.addActionListener(this);

        // -------- assemble layout
        JPanel serverPanel = new JPanel();
        serverPanel.setBorder(BorderFactory.createTitledBorder("Your servers"));
        serverPanel.setLayout(new BorderLayout());
        JPanel serverCommandsPanel = new JPanel();
        serverCommandsPanel.setLayout(new FlowLayout());
        serverCommandsPanel.add(addServerButton);
        serverCommandsPanel.add(editServerButton);
        serverCommandsPanel.add(removeServerButton);
        serverPanel.add(new JScrollPane(serverList), BorderLayout.CENTER);
        serverPanel.add(serverCommandsPanel, BorderLayout.SOUTH);

        JPanel serverGroupPanel = new JPanel();
        serverGroupPanel.setBorder(BorderFactory.createTitledBorder("Your server groups"));
        serverGroupPanel.setLayout(new BorderLayout());
        JPanel serverGroupCommandsPanel = new JPanel();
        serverGroupCommandsPanel.setLayout(new FlowLayout());
        serverGroupCommandsPanel.add(addServerGroupButton);
        serverGroupCommandsPanel.add(editServerGroupButton);
        serverGroupCommandsPanel.add(removeServerGroupButton);
        serverGroupPanel.add(new JScrollPane(serverGroupList), BorderLayout.CENTER);
        serverGroupPanel.add(serverGroupCommandsPanel, BorderLayout.SOUTH);

        setLayout(new BorderLayout());
        // Servers go on the west and groups on the east of the BorderLayout; the center is left
        // empty.
        add(serverPanel, BorderLayout.WEST);
        add(serverGroupPanel, BorderLayout.EAST);
    }

    /**
     * Reloads the server group list
     */
    private void reloadServerGroupList() {
        String[] serverGroups = ServersManager.getInstance().getServerGroups();
        // setListData installs a new model, which clears the list selection. The resulting
        // valueChanged disables the edit and remove buttons until something is selected again.
        serverGroupList.setListData(serverGroups);
    }

    /**
     * Reloads the server list
     */
    private void reloadServerList() {
        // Replaces the whole list with the current servers from ServersManager, clearing the
        // selection as in the group list.
        serverList.setListData(ServersManager.getInstance().getAllServers());
    }

    /**
     * Manage the addition of a new server
     */
    private void addServer() {
        // The editor is modal: setVisible blocks until it closes, and isOkPressed then tells
        // whether a validated server is ready.
        ServerDataEditorDialog serverEditor = new ServerDataEditorDialog();
        serverEditor.setVisible(true);
        if (serverEditor.isOkPressed()) {
            MysqlServer result = serverEditor.getServer();
            try {
                // If addServer throws, the list is not reloaded and the message is shown instead.
                ServersManager.getInstance().addServer(result);
                reloadServerList();
            } catch (Exception e) {
                Application.showError("Error in saving new server: " + e.getMessage());
            }
        }
    }

    /**
     * Manage the modification of an existing server
     */
    private void editServer(MysqlServer server) {
        // The editor writes the new values into this same MysqlServer before
        // ServersManager.editServer is called, so the in-memory object is already changed even if
        // saving then fails.
        ServerDataEditorDialog serverEditor = new ServerDataEditorDialog(server);
        serverEditor.setVisible(true);
        if (serverEditor.isOkPressed()) {
            MysqlServer result = serverEditor.getServer();
            try {
                ServersManager.getInstance().editServer(result);
                reloadServerList();
            } catch (Exception e) {
                Application.showError("Error in saving modified server: " + e.getMessage());
            }
        }
    }

    /**
     * Manage the deletion of an existing server
     */
    private void removeServer(MysqlServer server) {
        // Cancel or closing the box returns a value other than OK_OPTION, which leaves the server
        // untouched.
        int res = JOptionPane.showConfirmDialog(this,
            "Are you sure you want to completely remove the server \"" + server.getName() + "\"?",
            "Are you sure?", JOptionPane.OK_CANCEL_OPTION);
        if (res != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            ServersManager.getInstance().removeServer(server);
            reloadServerList();
        } catch (Exception e) {
            Application.showError("Error removing server: " + e.getMessage());
        }
    }

    /**
     * Manage the addition of a new server group
     */
    private void addServerGroup() {
        ServerGroupDataEditorDialog serverGroupEditor = new ServerGroupDataEditorDialog();
        serverGroupEditor.setVisible(true);
        if (serverGroupEditor.isOkPressed()) {
            String resultGroup = serverGroupEditor.getServerGroup();
            List<MysqlServer> resultServers = serverGroupEditor.getSelectedServers();
            // ServersManager takes the members as an id array: selecting servers with ids 3 and 7
            // gives refs = {3, 7}, in the order the editor returns them.
            int[] refs = new int[resultServers.size()];
            for (int i = 0; i < resultServers.size(); i++) {
                refs[i] = resultServers.get(i).getId();
            }
            try {
                ServersManager.getInstance().addServerGroup(resultGroup, refs);
                reloadServerGroupList();
            } catch (Exception e) {
                Application.showError("Error in saving new server group: " + e.getMessage());
            }
        }
    }

    /**
     * Manage the modification of an existing server group
     */
    private void editServerGroup(String serverGroup) {
        ServerGroupDataEditorDialog serverGroupEditor = new ServerGroupDataEditorDialog(serverGroup);
        serverGroupEditor.setVisible(true);
        if (serverGroupEditor.isOkPressed()) {
            String resultGroup = serverGroupEditor.getServerGroup();
            List<MysqlServer> resultServers = serverGroupEditor.getSelectedServers();
            int[] refs = new int[resultServers.size()];
            for (int i = 0; i < resultServers.size(); i++) {
                refs[i] = resultServers.get(i).getId();
            }
            try {
                // serverGroup is the name the group had before editing and resultGroup is its name
                // afterwards, which may be the same; the list holds names, so it is reloaded to
                // show a rename.
                ServersManager.getInstance().editServerGroup(serverGroup, resultGroup, refs);
                reloadServerGroupList();
            } catch (Exception e) {
                Application.showError("Error in saving modified server group: " + e.getMessage());
            }
        }
    }

    /**
     * Manage the deletion of an existing server group
     */
    private void removeServerGroup(String serverGroup) {
        // Same confirmation pattern as removeServer: only OK_OPTION proceeds.
        int res = JOptionPane.showConfirmDialog(this,
            "Are you sure you want to completely remove the server group \"" + serverGroup + "\"?",
            "Are you sure?", JOptionPane.OK_CANCEL_OPTION);
        if (res != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            ServersManager.getInstance().removeServerGroup(serverGroup);
            reloadServerGroupList();
        } catch (Exception e) {
            Application.showError("Error removing server group: " + e.getMessage());
        }
    }

    /**
     * Starts the dialog on its own, outside the normal application flow.
     */
    public static void main(String[] args) {
        ServerManagementDialog smd = new ServerManagementDialog();
        smd.setVisible(true);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == serverList) {
            // Only a left-button double-click opens the editor; single clicks just change the
            // selection.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                // edit current server
                MysqlServer server = getSelectedServer();
                if (server != null) {
                    editServer(server);
                }
            }
        } else if (e.getSource() == serverGroupList) {
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                // The null check covers a double-click while nothing is selected.
                String serverGroup = getSelectedServerGroup();
                if (serverGroup != null) {
                    editServerGroup(serverGroup);
                }
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {}

    @Override
    public void mouseExited(MouseEvent e) {}

    @Override
    public void mousePressed(MouseEvent e) {}

    @Override
    public void mouseReleased(MouseEvent e) {}

    @Override
    public void actionPerformed(ActionEvent e) {
        // The edit and remove branches pass the selection without a null check. They rely on those
        // buttons being enabled only while the matching list has a selection.
        if (e.getSource() == addServerButton) {
            // add new server
            addServer();
        } else if (e.getSource() == editServerButton) {
            // edit current server
            editServer(getSelectedServer());
        } else if (e.getSource() == removeServerButton) {
            // remove current server
            removeServer(getSelectedServer());
        } else if (e.getSource() == addServerGroupButton) {
            // add new server group
            addServerGroup();
        } else if (e.getSource() == editServerGroupButton) {
            // edit current server group
            editServerGroup(getSelectedServerGroup());
        } else if (e.getSource() == removeServerGroupButton) {
            // remove current server group
            removeServerGroup(getSelectedServerGroup());
        }
    }

    /**
     * Returns the selected server of the list, null if no selection
     * @return Selected server, null if no selection
     */
    private MysqlServer getSelectedServer() {
        if (serverList.isSelectionEmpty()) {
            return null;
        } else {
            return serverList.getSelectedValue();
        }
    }

    /**
     * Returns the selected server group of the list, null if no selection
     * @return Selected server group, null if no selection
     */
    private String getSelectedServerGroup() {
        if (serverGroupList.isSelectionEmpty()) {
            return null;
        } else {
            return serverGroupList.getSelectedValue();
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Each list toggles only its own two buttons. The event fires both on user selection and
        // when a reload clears the selection.
        if (e.getSource() == serverList) {
            editServerButton.setEnabled(!serverList.isSelectionEmpty());
            removeServerButton.setEnabled(!serverList.isSelectionEmpty());
        } else if (e.getSource() == serverGroupList) {
            editServerGroupButton.setEnabled(!serverGroupList.isSelectionEmpty());
            removeServerGroupButton.setEnabled(!serverGroupList.isSelectionEmpty());
        }
    }
}
