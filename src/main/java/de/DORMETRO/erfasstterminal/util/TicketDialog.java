/*
 * Builds an alert dialog for one ticket. Its message joins the status text, the name of the last
 * editor, the formatted last change, the comment and the text, and leaves out the optional parts
 * that are empty. While the dialog is open, a BaseActivity context has isOwnActivity and
 * dialogIsOpen set, and the dismiss listener resets both.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import de.DORMETRO.erfasstterminal.BaseActivity;
import de.DORMETRO.erfasstterminal.data.Ticket;

/**
 * Zeigt die Details eines Antrags: Status, Bearbeiter der letzten Änderung, Kommentar und Text.
 */
public class TicketDialog {
	private final Context context;
	private final Ticket ticket;

	public TicketDialog(Context context, Ticket ticket) {
		this.context = context;
		this.ticket = ticket;
	}

	/**
	 * Ohne Antrag (Ident nicht gefunden) wird nichts angezeigt.
	 */
	public void show() {
		// A null ticket shows nothing; Status is read below without a check, both for its text and
		// for the icon.
		if (ticket == null)
			return;

		StringBuilder message = new StringBuilder();
		message.append("Status: ").append(ticket.Status.text());

		// Missing name parts become empty strings. With both missing the result is a single space,
		// which trim turns empty, so the line is left out.
		String name = (ticket.AeVorname != null ? ticket.AeVorname : "") + " " + (ticket.AeNachname != null ? ticket.AeNachname : "");
		if (!TextUtils.isEmpty(name.trim()))
			message.append("\nGeändert von: ").append(name.trim());

		if (ticket.LastChange != null)
			message.append("\n").append(ticket.getFormattedLastChange(true));

		if (!TextUtils.isEmpty(ticket.Comment))
			message.append("\n\nKommentar: ").append(ticket.Comment);

		if (!TextUtils.isEmpty(ticket.Text))
			message.append("\n\n").append(ticket.Text);

		// Wie bei UiFunctions: ein offener Dialog gilt nicht als Verlassen der App
		if (context instanceof BaseActivity) {
			((BaseActivity) context).isOwnActivity = true;
			((BaseActivity) context).dialogIsOpen = true;
		}

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setIcon(ticket.Status.resource())
				.setTitle(!TextUtils.isEmpty(ticket.Title) ? ticket.Title : "Antrag")
				.setMessage(message.toString())
				.setPositiveButton("OK", null)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (context instanceof BaseActivity) {
					((BaseActivity) context).isOwnActivity = false;
					((BaseActivity) context).dialogIsOpen = false;
				}
			}
		});
		dialog.show();
	}
}
