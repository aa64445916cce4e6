/*
 * Builds the updater's fixed-size window: a file field and chooser button, update and boot
 * buttons, message labels, a progress bar and a close-after checkbox. Every button press is
 * forwarded to a static UIController action, and the controller changes all widget state through
 * package-level getters. The initial texts and enabled flags set here hold only until the
 * controller first changes them. Closing the window ends the program.
 */
package com.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

/**
 * Widgets are private; the getters below are the controller's only way to change them.
 */
class UpdateUI extends JFrame {

    //Add - remove button etc. in the UIController not here
    private JButton bootButton;
    private JButton buttonFileSelect;
    private JButton buttonUpdate;
    private JCheckBox checkCloseAfter;
    private JTextField fieldFirmware;
    private JLabel labelBootVerInfo;
    private JLabel labelDevice;
    private JLabel labelFirmwareInfo;
    private JLabel labelMessage;
    private JLabel labelVersion;
    private JProgressBar progressbar;
    
    //Initialize ui
    public UpdateUI() {
        // The icon is set after the components are built and packed.
        initComponents();
        setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getResource("/resources/bobin.png")));
    }
    
    private void initComponents() {
        progressbar = new JProgressBar();
        labelDevice = new JLabel();
        labelMessage = new JLabel();
        labelFirmwareInfo = new JLabel();
        fieldFirmware = new JTextField();
        buttonFileSelect = new JButton();
        buttonUpdate = new JButton();
        labelVersion = new JLabel();
        checkCloseAfter = new JCheckBox();
        bootButton = new JButton();
        labelBootVerInfo = new JLabel();
        // Closing the window ends the JVM, including any scan or update thread that is still
        // running.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Contoso Detector Update Tool");
        setResizable(false);
        labelDevice.setHorizontalAlignment(SwingConstants.CENTER);
        labelDevice.setText(" ");
        labelMessage.setHorizontalAlignment(SwingConstants.CENTER);
        // These start-up texts stay until the controller first resets or changes the labels.
        labelMessage.setText("Connect the device; enter update mode.");
        labelFirmwareInfo.setHorizontalAlignment(SwingConstants.CENTER);
        labelFirmwareInfo.setText("Select binary file to load.");
        // Read-only; the controller fills it with the chosen file's name.
        fieldFirmware.setEditable(false);
        fieldFirmware.setToolTipText("File name");
        buttonFileSelect.setText("...");
        buttonFileSelect.setToolTipText("File select");
        buttonFileSelect.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Handlers run on the event thread, so the file chooser and the file checks run
                // there too.
                buttonFileSelectActionPerformed(evt);
            }
        });
        buttonUpdate.setText("UPDATE");
        // Stays disabled until a device scan finds a device.
        buttonUpdate.setEnabled(false);
        buttonUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUpdateActionPerformed(evt);
            }
        });
        // The controller overwrites this with its own version string right after construction.
        labelVersion.setText("v0.2");
        // Selected by default; when the controller hides this box, the setting still makes a
        // finished update exit the program.
        checkCloseAfter.setSelected(true);
        checkCloseAfter.setText("Close after update");
        bootButton.setText("BOOT");
        bootButton.setActionCommand("bootButton");
        // Disabled until a scan finds a device or Cancel restores an accepted file.
        bootButton.setEnabled(false);
        // Fixed size limits of 71 by 23 pixels.
        bootButton.setMaximumSize(new java.awt.Dimension(71, 23));
        bootButton.setMinimumSize(new java.awt.Dimension(71, 23));
        bootButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bootButtonActionPerformed(evt);
            }
        });
        labelBootVerInfo.setHorizontalAlignment(SwingConstants.CENTER);
        labelBootVerInfo.setText("Bootloader Version.");
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontal layout: a row with the file field and chooser button, a full-width column of
        // the checkbox with the version, progress bar and three labels, the two action buttons
        // right-aligned, and the bootloader label at full width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addGap(152)
                            .addComponent(fieldFirmware, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(buttonFileSelect)
                            .addGap(0, 88, Short.MAX_VALUE))
                        .addGroup(layout.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                    .addComponent(checkCloseAfter)
                                    .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(labelVersion))
                                .addComponent(progressbar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(labelDevice, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(labelMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(labelFirmwareInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                    .addContainerGap())
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                        .addComponent(buttonUpdate, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(bootButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGap(260))
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(labelBootVerInfo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addContainerGap())
        );
        // Vertical order from the top: device, message and firmware labels, the file row, update,
        // boot, bootloader label, progress bar, and a bottom row with the version and checkbox.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                    .addGap(108)
                    .addComponent(labelDevice)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(labelMessage)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(labelFirmwareInfo)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(fieldFirmware, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(buttonFileSelect))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(buttonUpdate)
                    .addGap(18)
                    .addComponent(bootButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(labelBootVerInfo)
                    .addPreferredGap(ComponentPlacement.RELATED, 84, Short.MAX_VALUE)
                    .addComponent(progressbar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(labelVersion)
                        .addComponent(checkCloseAfter, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE)))
        );
        // The window takes its preferred size from the layout and is centred on the screen.
        pack();
        setLocationRelativeTo(null);
    }
    
    private void buttonFileSelectActionPerformed(ActionEvent evt) {                                                
        UIController.ActionFileSelect();
    }  
    
    private void buttonUpdateActionPerformed(ActionEvent evt) {                                                
        UIController.ActionUpdate();
    }
    
    private void bootButtonActionPerformed(ActionEvent evt) {                                                
        UIController.ActionBootButton();
    }  
    
    /**
     * Each getter returns the live widget, so the controller's changes show up directly in the
     * window.
     */
    JButton getButtonFileSelect() {
      return buttonFileSelect;
    }
   
    JButton getButtonUpdate() {
      return buttonUpdate;
    }
    
    JButton getBootButton() {
      return bootButton;
    }

    JTextField getFieldFirmware() {
      return fieldFirmware;
    }

    JLabel getLabelDevice() {
      return labelDevice;
    }

    JLabel getLabelFirmwareInfo() {
      return labelFirmwareInfo;
    }
    
    JLabel getLabelBootVerInfo() {
      return labelBootVerInfo;
    }

    JLabel getLabelMessage() {
      return labelMessage;
    }

    JLabel getLabelVersion() {
      return labelVersion;
    }

    JProgressBar getProgressbar() {
      return progressbar;
   }
    
    JCheckBox getCheckCloseAfter() {
      return checkCloseAfter;
   }

}
