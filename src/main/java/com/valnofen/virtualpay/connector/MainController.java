/*
 * Builds the main window from Main.fxml and binds its controls to the shared observable state that
 * Connector exposes: the chosen terminal, the lock status, the sync status text and progress, and
 * the card state. Each card state rebuilds a tree table with an Info branch and a Log branch. The
 * Log branch is decoded recursively from TLV bytes into APDU records with request, response,
 * status word and event nodes. A context menu on the tree can copy a subtree as tab-indented text,
 * expand or collapse it, or request a log erase by publishing a SyncOperation to Connector. The
 * card tab and sync controls are enabled only while Connector reports UNLOCKED.
 */
package com.valnofen.virtualpay.connector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import javax.smartcardio.CardTerminal;

public class MainController implements Initializable {
    /**
     * Images are loaded from the classpath root once per controller instance; the icons further
     * down mark log tree nodes by kind.
     */
    private Image logoImage = new Image(MainController.class.getClassLoader().getResourceAsStream("logo.png"));
    private Image brandImage = new Image(MainController.class.getClassLoader().getResourceAsStream("brand.png"));
    private Image checkIcon = new Image(MainController.class.getClassLoader().getResourceAsStream("icon_check.png"));
    private Image crossIcon = new Image(MainController.class.getClassLoader().getResourceAsStream("icon_cross.png"));
    private Image infoIcon = new Image(MainController.class.getClassLoader().getResourceAsStream("icon_info.png"));
    private Image dotsIcon = new Image(MainController.class.getClassLoader().getResourceAsStream("icon_dots.png"));
    /**
     * rx marks Request nodes, tx marks Response nodes, rxtx marks Apdu record nodes and sw marks
     * Status nodes in parseLogTree.
     */
    private Image rxIcon = new Image(MainController.class.getClassLoader().getResourceAsStream("icon_rx.png"));
    private Image txIcon = new Image(MainController.class.getClassLoader().getResourceAsStream("icon_tx.png"));
    private Image rxtxIcon = new Image(MainController.class.getClassLoader().getResourceAsStream("icon_rxtx.png"));
    private Image swIcon = new Image(MainController.class.getClassLoader().getResourceAsStream("icon_sw.png"));

    @FXML
    private Label buildLabel;
    @FXML
    private ImageView logoImageView;
    @FXML
    private ImageView brandImageView;
    @FXML
    private ComboBox<CardTerminal> terminalCombo;
    @FXML
    private Label statusLabel;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private Tab cardTab;
    @FXML
    TreeTableView<ValuePair> cardTree;
    @FXML
    Button saveCertButton;

    /**
     * The controller is attached to the loader before load, so FXML injects the controls into this
     * instance and then calls initialize on it. The FXML root must be a BorderPane or the cast
     * fails, and an I/O failure is rethrown unchecked.
     */
    public static Scene getScene() {
        MainController controller = new MainController();
        FXMLLoader loader = new FXMLLoader(MainController.class.getResource("Main.fxml"));
        loader.setController(controller);
        BorderPane root;
        try {
            root = loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new Scene(root);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // These asserts only run with -ea. Without it, a missing fx:id shows up later as a
        // NullPointerException.
        assert buildLabel != null : "Control buildLabel not set";
        assert logoImageView != null : "Control logoImageView not set.";
        assert brandImageView != null : "Control brandImageView not set.";
        assert terminalCombo != null : "Control terminalCombo not set.";
        assert statusLabel != null : "Control statusLabel not set.";
        assert progressBar != null : "Control progressBar not set.";
        assert cardTab != null : "Control cardTab not set.";
        assert cardTree != null : "Control cardTree not set.";
        assert saveCertButton != null : "Control saveCertButton not set.";

        logoImageView.setImage(logoImage);
        brandImageView.setImage(brandImage);

        // The label text from FXML is used as a MessageFormat pattern, so a {0} placeholder in it
        // receives 18015. MessageFormat formats that number with grouping, giving 18,015 in an
        // English locale.
        buildLabel.setText(MessageFormat.format(buildLabel.getText(), Connector.BUILD_NUMBER));

        // Copies the bundled connector.crt resource into the chosen directory and overwrites any
        // file of that name. If the dialog is cancelled, showDialog returns null and nothing is
        // written.
        saveCertButton.setOnMouseClicked(event -> {
            Window window = ((Node)event.getTarget()).getScene().getWindow();
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle("Save Certificate");

            File selection = chooser.showDialog(window);
            if (selection != null) {
                try (InputStream in = MainController.class.getClassLoader().getResourceAsStream("connector.crt");
                        OutputStream out = new FileOutputStream(selection.getAbsolutePath() + "/" + "connector.crt")) {
                    byte[] buf = new byte[1024];
                    int length;
                    // The copy runs in 1024-byte chunks, and read returns -1 at end of stream,
                    // which ends the loop.
                    while ((length = in.read(buf)) > 0) {
                        out.write(buf, 0, length);
                    }
                } catch (IOException e) {
                    // I/O errors leave the click handler as unchecked exceptions.
                    throw new RuntimeException(e);
                }
            }
        });

        // Each terminal is displayed by its name; converting text back to a terminal always yields
        // null, so the combo depends on selection rather than typed input.
        terminalCombo.setConverter(new StringConverter<CardTerminal>() {
            @Override
            public String toString(CardTerminal object) {
                return object.getName();
            }
            @Override
            public CardTerminal fromString(String string) {
                return null;
            }
        });
        // If any terminal is attached, the first one is selected and also published to Connector.
        // With none attached, the shared terminal value is left as it was.
        terminalCombo.getItems().addAll(Connector.listTerminals());
        if (!terminalCombo.getItems().isEmpty()) {
            terminalCombo.getSelectionModel().select(0);
            Connector.getTerminal().set(terminalCombo.getSelectionModel().getSelectedItem());
        }

        // The list is reloaded every time the popup opens, so readers attached or removed since
        // start are shown.
        terminalCombo.setOnShowing(event -> {
            terminalCombo.getItems().clear();
            terminalCombo.getItems().addAll(Connector.listTerminals());
        });
        // The reader the user picks is the one that Connector syncs; the reload above empties the
        // value, which is no choice.
        terminalCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                Connector.getTerminal().set(newValue);
            }
        });
        // Keeps the combo in step when the shared terminal is changed somewhere else.
        Connector.getTerminal().addListener((observable, oldValue, newValue) -> {
            terminalCombo.setValue(newValue);
        });

        // Null or empty status text is ignored, so the last message stays visible.
        Connector.getSyncStatus().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.isEmpty()) {
                statusLabel.setText(newValue);
            }
        });
        Connector.getSyncProgress().addListener((observable, oldValue, newValue) -> {
            // Null or negative progress is shown as 0, because a ProgressBar treats a negative
            // value as indeterminate.
            if (newValue == null || newValue.doubleValue() < 0.0) {
                newValue = 0.0;
            }
            progressBar.setProgress(newValue.doubleValue());
        });

        MenuItem treeCopyMenu = new MenuItem("Copy");
        // Copies the selected node and all of its descendants. With nothing selected, copyTreeView
        // returns an empty string and that empty string goes to the clipboard.
        treeCopyMenu.setOnAction(event -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            content.putString(copyTreeView(cardTree.getSelectionModel().getSelectedItem()));
            clipboard.setContent(content);
        });
        MenuItem treeExpandMenu = new MenuItem("Expand All");
        treeExpandMenu.setOnAction(event -> expandTreeView(cardTree.getSelectionModel().getSelectedItem()));
        MenuItem treeCollapseMenu = new MenuItem("Collapse All");
        treeCollapseMenu.setOnAction(event -> collapseTreeView(cardTree.getSelectionModel().getSelectedItem()));
        MenuItem eraseLogMenu = new MenuItem("Erase");
        // The erase is only requested here: a SyncOperation with just eraseLog set is handed to
        // Connector through its observable sync operation.
        eraseLogMenu.setOnAction(event -> {
            SyncOperation op = new SyncOperation();
            op.setEraseLog(true);
            Connector.getSyncOperation().set(op);
        });

        ContextMenu treeContextMenu = new ContextMenu();
        treeContextMenu.getItems().add(treeCopyMenu);
        treeContextMenu.getItems().add(treeExpandMenu);
        treeContextMenu.getItems().add(treeCollapseMenu);
        // The items are rebuilt on every show so that entries added at the previous showing don't
        // pile up.
        treeContextMenu.setOnShowing(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                treeContextMenu.getItems().clear();
                treeContextMenu.getItems().add(treeCopyMenu);
                treeContextMenu.getItems().add(treeExpandMenu);
                treeContextMenu.getItems().add(treeCollapseMenu);
                // The erase entry is only offered on the log node
                if (cardTree.getSelectionModel().getSelectedItem() != null
                        && cardTree.getSelectionModel().getSelectedItem().getValue().getLabel() == "Log") {
                    treeContextMenu.getItems().add(new SeparatorMenuItem());
                    treeContextMenu.getItems().add(eraseLogMenu);
                }
            }
        });

        cardTree.setContextMenu(treeContextMenu);
        // The current status is applied once now and then again on every change. Changes go
        // through runLater, so the control updates always run on the FX application thread
        // whichever thread sets the status.
        updateStatus(Connector.getStatus().get());
        Connector.getStatus().addListener((observable, oldStatus, newStatus) -> {
            Platform.runLater(() -> updateStatus(newStatus));
        });
        cardTree.getColumns().get(0).setCellValueFactory(new TreeItemPropertyValueFactory<>("label"));
        cardTree.getColumns().get(1).setCellValueFactory(new TreeItemPropertyValueFactory<>("value"));
        // Each card state replaces the whole tree, so expansion state is lost. An ERROR state
        // shows a single Error root and skips the Info and Log branches.
        Connector.getCardState().addListener((observable, oldValue, newValue) -> {
            if (newValue.getStatus() == CardState.Status.ERROR) {
                cardTree.setRoot(new TreeItem<>(ValuePair.with("Error")));
                return;
            }
            TreeItem<ValuePair> infoRoot = new TreeItem<>(ValuePair.with("Info"));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Card Type", newValue.getProductStr())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Build Number", newValue.getBuildNbr())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("OS Version", newValue.getJcsystemVersion())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Memory Available", newValue.getMemoryAvailable())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Historical Bytes", newValue.getHistoricalBytes())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Script Size", newValue.getScriptSize())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Script Length", newValue.getScriptLen())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Script Checksum", newValue.getScriptChecksum())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Log Size", newValue.getLogSize())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Log Length", newValue.getLogLen())));
            infoRoot.getChildren().add(new TreeItem<>(ValuePair.with("Select Counter", newValue.getSelectCntr())));
            TreeItem<ValuePair> logRoot = new TreeItem<>(ValuePair.with("Log"));
            // The log bytes are decoded with no parent node, so top-level tags attach directly
            // under Log.
            logRoot.getChildren().addAll(parseLogTree(newValue.getLog()));
            TreeItem<ValuePair> cardRoot = new TreeItem<>(ValuePair.with("Card", newValue.getLabel()));
            cardRoot.getChildren().add(infoRoot);
            cardRoot.getChildren().add(logRoot);
            cardTree.setRoot(cardRoot);
        });

        System.out.println(MainController.class.getName() + " initialized.");
    }

    /**
     * Any status other than UNLOCKED disables the card tab, shows a login prompt and hides the
     * terminal and progress controls. Both paths reset progress to 0.
     */
    private void updateStatus(Connector.Status status) {
        if (status == Connector.Status.UNLOCKED) {
            cardTab.setDisable(false);
            statusLabel.setText("");
            terminalCombo.setVisible(true);
            progressBar.setVisible(true);
            progressBar.setProgress(0.0);
        } else {
            cardTab.setDisable(true);
            statusLabel.setText("Please, login to Virtual Test Center.");
            terminalCombo.setVisible(false);
            progressBar.setVisible(false);
            progressBar.setProgress(0.0);
        }
    }

    /**
     * Starts at level 0, so the selected node itself is unindented and each generation below it
     * adds one tab.
     */
    private String copyTreeView(TreeItem<ValuePair> item) {
        return copyTreeView(item, 0);
    }
    /**
     * A node with a value prints "label: value" followed by a newline. A node whose value is null
     * prints only its label and a newline. Example: Info (null value) with a child Card Type = X
     * yields "Info\n\tCard Type: X\n".
     */
    private String copyTreeView(TreeItem<ValuePair> item, int lvl) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            ValuePair value = item.getValue();
            if (value != null) {
                String tabs = "";
                for (int c = 0; c < lvl; ++c) {
                    tabs += "\t";
                }
                if (value.getValue() != null) {
                    builder.append(tabs + value.getLabel() + ": " + value.getValue() + "\n");
                } else {
                    builder.append(tabs + value.getLabel() + "\n");
                }
            }
            // Children are visited whether or not the node is expanded, so collapsed branches are
            // copied too.
            if (!item.isLeaf()) {
                for (TreeItem<ValuePair> child : item.getChildren()) {
                    builder.append(copyTreeView(child, lvl + 1));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Recursively expands the item and every non-leaf descendant; leaves are skipped because they
     * have nothing to expand.
     */
    private void expandTreeView(TreeItem<?> item) {
        if (item != null && !item.isLeaf()) {
            item.setExpanded(true);
            for (TreeItem<?> child : item.getChildren()) {
                expandTreeView(child);
            }
        }
    }

    /**
     * Mirror of expandTreeView that collapses the whole subtree instead.
     */
    private void collapseTreeView(TreeItem<?> item) {
        if (item != null && !item.isLeaf()) {
            item.setExpanded(false);
            for (TreeItem<?> child : item.getChildren()) {
                collapseTreeView(child);
            }
        }
    }

    /**
     * Wraps each pair in a childless TreeItem and keeps the input order.
     */
    private List<TreeItem<ValuePair>> treeify(List<ValuePair> values) {
        List<TreeItem<ValuePair>> items = new ArrayList<>();
        for (ValuePair value: values) {
            items.add(new TreeItem<>(value));
        }
        return items;
    }

    /**
     * Entry point for the card log. With no parent node, Request and Match tags at this level have
     * no Apdu node to update.
     */
    private Collection<TreeItem<ValuePair>> parseLogTree(byte[] buffer) {
        return parseLogTree(buffer, null);
    }

    /**
     * Parses one TLV level and returns its nodes in order. Tag 16 holds a nested record, which is
     * parsed again with its new node passed as root. A Request inside that record sets the
     * record's value to the interpreted command, and a Match inside it gives the record the check
     * icon. Tag ids not listed are skipped.
     */
    private Collection<TreeItem<ValuePair>> parseLogTree(byte[] buffer, TreeItem<ValuePair> root) {
        List<TreeItem<ValuePair>> tree = new ArrayList<>();
        List<CardTlv.Tag> tlv = CardTlv.parse(buffer);
        for (CardTlv.Tag tag: tlv) {
            // Tag ids of the card log format
            switch (tag.getId()) {
                case CardApi.TAG_RECORD_APDU:
                    TreeItem<ValuePair> apduRoot = new TreeItem<>(ValuePair.with("Apdu"), new ImageView(rxtxIcon));
                    // The recursive call may already have changed this node's value and graphic
                    // before its children are attached.
                    apduRoot.getChildren().addAll(parseLogTree(tag.asRecord().getData(), apduRoot));
                    tree.add(apduRoot);
                    break;
                case CardApi.TAG_REQUEST:
                    TreeItem<ValuePair> requestRoot = new TreeItem<>(ValuePair.with("Request", tag.asElement().getData()), new ImageView(rxIcon));
                    requestRoot.getChildren().addAll(treeify(Iso7816.interpretApdu(tag.asElement().getData())));
                    tree.add(requestRoot);
                    if (root != null) {
                        // This overwrites the enclosing Apdu node's value, so if one record holds
                        // several Request tags, the last one wins.
                        root.getValue().setValue(Iso7816.interpretCommand(tag.asElement().getData()));
                    }
                    break;
                case CardApi.TAG_RESPONSE:
                    tree.add(new TreeItem<>(ValuePair.with("Response", tag.asElement().getData()), new ImageView(txIcon)));
                    break;
                case CardApi.TAG_SW_CODE:
                    TreeItem<ValuePair> swRoot = new TreeItem<>(ValuePair.with("Status", tag.asElement().getData()), new ImageView(swIcon));
                    swRoot.getChildren().addAll(treeify(Iso7816.interpretSw(tag.asElement().getData())));
                    tree.add(swRoot);
                    break;
                case CardApi.TAG_SELECT:
                    // Select, Deselect and Match carry an integer instead of raw bytes.
                    tree.add(new TreeItem<>(ValuePair.with("Select", tag.asElement().getInt()), new ImageView(dotsIcon)));
                    break;
                case CardApi.TAG_DESELECT:
                    tree.add(new TreeItem<>(ValuePair.with("Deselect", tag.asElement().getInt()), new ImageView(dotsIcon)));
                    break;
                case CardApi.TAG_MATCH_RECORD:
                    tree.add(new TreeItem<>(ValuePair.with("Match", tag.asElement().getInt()), new ImageView(checkIcon)));
                    if (root != null) {
                        root.setGraphic(new ImageView(checkIcon));
                    }
                    break;
            }
        }
        return tree;
    }
}
