/*
 * Builds the server's fixed-size window: a header image, a combo box of MIDI device names, a
 * status light that the server recolors, the machine's addresses with a port number, and an HTML
 * instructions pane. The last chosen device name is read from user preferences before the combo
 * box is built, so it can be preselected, and it is written back when the window closes. Layout
 * runs through one TableGridBagConstraints that is moved across rows and columns, with padding
 * changed between additions.
 */
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class ServerGUI {

	private HTMLEditorKit kit = new HTMLEditorKit();
	private JTextPane addressPane 		= new JTextPane();
	private JComboBox<String> selectListIn;
	private String selectedDevice;
	public ColoredCircle receiving;
	/**
	 * Preferences key under which the selected device name is stored.
	 */
	final String PREF_NAME = "mididevice";	

	private BufferedImage tmpImage;
	private String color ;
	private Font font;

	private String bodyRule;

	public ServerGUI() {

		font  = UIManager.getFont("Label.font");

		loadSettings();

		WindowListener exitListener = new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				saveSettings();
			}
		};

		BufferedImage icon = scaledBufferedImage("MidiKnobTransparent.png", 32, 32);
		BufferedImage headerImage = scaledBufferedImage("header.png", 295, 45);

		// Shared CSS is assembled once here. Both panes get the width, text color and font family,
		// but the address rule is copied before the size is added and uses one point more. A 12 pt
		// label font therefore gives 12 pt instructions and 13 pt addresses. bodyRule must be
		// built before getInstructionsPane runs below.
		color = "#b5b5b5";
		String addressPaneRule = "";
		bodyRule = "body {";
		bodyRule += "width: 260;";
		bodyRule += "color: " + color + ";";
		bodyRule += "font-family: " + font.getFamily() + "; ";
		addressPaneRule += bodyRule;
		bodyRule += "font-size: " + font.getSize() + "pt;";
		bodyRule += "} ";
		bodyRule += "a{color: " + color + ";" + "}";
		addressPaneRule += "font-size: " + (font.getSize() + 1) + "pt;";
		addressPaneRule += "} ";

		TableGridBagConstraints gc = new TableGridBagConstraints();

		JFrame frame = new JFrame ();
		frame.setContentPane(new BackgroundImagePanel());
		frame.setLayout(new GridBagLayout());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setIconImage(icon);
		Color foreground = Color.decode(color);
		frame.setForeground(foreground);
		frame.addWindowListener(exitListener);

		frame.setUndecorated(false);
		gc.setPaddingTop(20);
		JLabel header = new JLabel(new ImageIcon(headerImage));
		gc.gridwidth = 2;
		gc.setPaddingLeft(10);
		Dimension headerSize = header.getPreferredSize();
		headerSize.height = headerImage.getHeight();
		header.setPreferredSize(headerSize);
		// The header spans two columns. The cursor then skips to column 2, where vertical glue
		// spanning five rows with both weights at 1 absorbs extra space.
		frame.add(header, gc);
		gc.nextColumn();
		gc.nextColumn();
		gc.gridwidth = 1;
		gc.gridheight = 5;
		gc.weighty = 1;
		gc.weightx = 1;
		gc.fill = GridBagConstraints.VERTICAL;
		frame.add(Box.createVerticalGlue(),gc);
		gc.nextRow();
		gc.firstColumn();
		// Clears the glue's span, weights and fill and restores the default padding; row and
		// column stay where they were moved.
		gc.resetProperties();
		gc.setPaddingLeft(23);
		gc.fill = GridBagConstraints.VERTICAL;
		JLabel mididevices = new JLabel("Midi device: ");
		mididevices.setForeground(foreground);
		frame.add(mididevices, gc);
		gc.nextColumn();
		gc.setPaddingLeft(0);
		gc.fill = GridBagConstraints.NONE;
		// Built after loadSettings, so the saved name is already known.
		selectListIn  		= ComboBoxMidiDevices();
		frame.add(getSelectListIn(), gc);
		gc.nextRow();
		gc.firstColumn();
		gc.setPaddingLeft(23);
		gc.gridwidth = 2;

		// Placed now but filled near the end with the status label and light.
		JPanel panelContainer = new JPanel();

		frame.add(panelContainer, gc);
		gc.firstColumn();
		gc.nextRow();
		gc.setDefaultPadding();
		gc.setPaddingLeft(15);
		gc.gridwidth = 2;
		String info = "Network adapters (IP-adress): <BR />";
		info += Utilities.getIp() + "<BR />";
		// The port shown here comes from its own call to the same free-port helper the server
		// uses.
		int port = Utilities.findFreePort();
		info += "Port: <b>" + port + "</b>";
		addressPane.setContentType(kit.getContentType());
		addressPane.setText(info);
		addressPane.setOpaque(false);
		addressPane.setForeground(foreground);
		addressPane.setEditable(false);
		JPanel pad = new JPanel();
		((HTMLDocument)addressPane.getDocument()).getStyleSheet().addRule(addressPaneRule);
		pad.add(addressPane);
		pad.setOpaque(false);
		frame.add(pad, gc);

		gc.nextRow();
		gc.setPaddingLeft(23);
		JEditorPane instructionsPane = getInstructionsPane();
		gc.setPaddingBottom(30);
		frame.add(instructionsPane, gc);

		panelContainer.setLayout(new GridBagLayout());
		panelContainer.setOpaque(false);
		TableGridBagConstraints panelConstraints = new TableGridBagConstraints();
		panelConstraints.setPadding(0 , 0 , 0, 0);
		JLabel receivingInput = new JLabel("Receiving input: ");
		receivingInput.setForeground(foreground);
		panelContainer.add(receivingInput, panelConstraints);
		panelConstraints.nextColumn();
		panelConstraints.setPaddingLeft(5);
		receiving = new ColoredCircle();
		receiving.setOpaque(false);
		panelContainer.add(receiving, panelConstraints);

		frame.pack();
		// Pinning minimum and maximum to the packed size keeps the window at exactly the size its
		// contents need.
		frame.setMinimumSize(frame.getSize());
		frame.setMaximumSize(frame.getSize());
		frame.setVisible(true);
		frame.setTitle("MidiMixer Server");
	}


	/**
	 * Loads the image from the classpath root, hence the leading slash. It scales the image
	 * smoothly and redraws it into an ARGB buffer, so transparency survives and callers get a
	 * BufferedImage.
	 */
	public BufferedImage scaledBufferedImage(String source, int width, int height) {
		try {
			tmpImage = ImageIO.read(this.getClass().getResourceAsStream("/" + source));
		} catch (IOException e) {
		}
		Image scaledImage = tmpImage.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		BufferedImage scaledBufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = scaledBufferedImage.getGraphics();
		g.drawImage(scaledImage, 0, 0, null);
		g.dispose();
		return scaledBufferedImage;
	}

	public JComboBox<String> getSelectListIn() {
		return selectListIn;
	}

	public String getSelectedDevice() {		
		return selectedDevice;
	}

	public JComboBox<String> ComboBoxMidiDevices () {
		String[] strings = Utilities.deviceMap.keySet().toArray(new String[Utilities.deviceMap.size()]);
		JComboBox<String> box = ComboBox(strings);
		// The saved name is selected only if a device with that name is still present; otherwise
		// the combo keeps its first item.
		if (Utilities.deviceMap.containsKey(selectedDevice)) {
			box.setSelectedItem(selectedDevice);
		}
		return box;
	}

	public JComboBox<String> ComboBox (String [] items) {

		JComboBox <String> combo = new JComboBox<String>(items);
		combo.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent ie) {
			}
		});
		return combo;
	}

	public void saveSettings() {		
		Preferences prefs = Preferences.userNodeForPackage (ServerGUI.class);
		// Stores the current selection under PREF_NAME in the per-user node for this class's
		// package.
		String selectedDevice = (String) selectListIn.getSelectedItem();
		prefs.put(PREF_NAME, selectedDevice);
	}

	public void loadSettings() {
		Preferences prefs = Preferences.userNodeForPackage (ServerGUI.class);
		String defaultValue = "";
		// When nothing has been saved yet, the default comes back and is matched against device
		// names like any stored value.
		selectedDevice = prefs.get(PREF_NAME, defaultValue);
	}	

	public JEditorPane getInstructionsPane() {
		String text  = "<html><b>Instructions </b><br /><ul>";
		text += "<li>Insert the IP-adress and portnumber in the settings of your MidiMixer app.</li>  ";
		text += "<li>If there's more than one IP-adress in the box above, use the one that looks similar to 192.168.x.xx.</li> ";
		text += "<li>A green light will light up when the server is receiving input from the app.</li> ";
		text += "<li>If the light doesn't turn on you can try to disable your firewall. If that fixes your problem you need to allow javaw.exe through your firewall.</li> ";
		text += "<li>For more information, go to <a href=\"http://www.soundpanel.example\">soundpanel.example</a>.</li>";	
		text += "</ul></html>";
		// The list margin rule goes on the kit's style sheet, which documents this kit later
		// creates draw on; the body rule is added to this pane's own document below.
		StyleSheet styleSheet = kit.getStyleSheet();
		styleSheet.addRule("ul {margin-left: 10px; margin-top: 10px; padding:0;}");
		JEditorPane textPane 	= new JEditorPane(kit.getContentType(), text);
		textPane.setText(text);		
		textPane.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Activated links open in the system browser only where the desktop API is
				// available; failures are printed.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && Desktop.isDesktopSupported()) {
					try {
						Desktop.getDesktop().browse(e.getURL().toURI());
					} catch (IOException e1) {
						e1.printStackTrace();
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
				}
			}
		});
		((HTMLDocument)textPane.getDocument()).getStyleSheet().addRule(bodyRule);
		textPane.setOpaque(false);
		textPane.setBorder(null);
		textPane.setEditable(false);
		return textPane;
	}
}
