package br.com.quabelix;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class FrmAbout extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Create the frame. Closing it disposes only this window, so the viewer keeps running.
	 */
	public FrmAbout() {
		setTitle("About");
		setBounds(150, 150, 320, 120);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(0, 0));
		getContentPane().add(new JLabel("JDBC Monitor Viewer", SwingConstants.CENTER), BorderLayout.CENTER);
	}
}
