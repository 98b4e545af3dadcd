package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Chip, der über das NFC des Geräts gelesen wurde. Die Chip-ID ist die ID des Tags. Admin-Key
 * und Kennzeichen (Enterprise, Master-Key) stehen in einem 48-Byte-Datenblock auf dem Chip:
 * bei Mifare Classic in Sektor 1, sonst in einem NDEF-Eintrag.
 */
public class TagEditor implements NfcTagManager {
	/** Wird von getAdminKeyFromChip geliefert, wenn der Chip nicht gelesen werden konnte. */
	private static final String READ_ERROR = "Lesefehler1337";
	private static final String MIME_TYPE = "application/vnd.de.eins.zwei.drei.erfasst.terminal";
	private static final Charset CHARSET = Charset.forName("UTF-8");

	private static final int DATA_SECTOR = 1;
	private static final int DATA_LENGTH = 48;
	private static final int KEY_LENGTH = 32;
	private static final int FLAGS_INDEX = 32;
	private static final int FLAG_ENTERPRISE = 1;
	private static final int FLAG_MASTER = 2;

	private Context context;
	private Tag tag;
	private boolean dataRead = false;
	private byte[] data;

	/**
	 * @param readData true: den Datenblock sofort lesen, solange der Chip noch aufliegt
	 */
	public TagEditor(Context context, Intent intent, boolean readData) {
		this.context = context;
		this.tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (readData)
			getData();
	}

	/**
	 * Nur ein fehlender Tag ist ein Lesefehler. Ein nicht lesbarer Datenblock wird von den
	 * Key-Methoden gemeldet.
	 */
	@Override
	public boolean hasError() {
		return tag == null;
	}

	/**
	 * Zum Beispiel {0x04, 0xA1} ergibt "04A1".
	 */
	@Override
	public String getChipId() {
		if (tag == null)
			return null;
		byte[] id = tag.getId();
		if (id == null || id.length == 0)
			return "";
		return String.format("%0" + (id.length * 2) + "X", new BigInteger(1, id));
	}

	/**
	 * Der Schlüssel passt, wenn er der gespeicherte Admin-Key oder die gespeicherte Admin-Key-ID
	 * ist, oder wenn auf dem Chip der gespeicherte Admin-Key steht.
	 */
	@Override
	public boolean isAdminKey(String key) {
		String adminKey = CustomSettings.getAdminKey(context);
		String adminKeyID = CustomSettings.getAdminKeyID(context);
		if (key != null && (key.equals(adminKey) || key.equals(adminKeyID)))
			return true;

		String chipKey = getKey();
		return chipKey != null && chipKey.equals(adminKey);
	}

	/**
	 * true, wenn der Schlüssel passt oder auf dem Chip bereits irgendein Admin-Key steht.
	 */
	@Override
	public boolean hasAdminKey(String key) {
		return isAdminKey(key) || getKey() != null;
	}

	/**
	 * @return der Admin-Key auf dem Chip, null wenn keiner darauf steht, "Lesefehler1337" wenn
	 * der Chip nicht gelesen werden konnte
	 */
	@Override
	public String getAdminKeyFromChip() {
		if (getData() == null)
			return READ_ERROR;
		return getKey();
	}

	/**
	 * Schreibt den gespeicherten Admin-Key auf den Chip. Die Kennzeichen bleiben erhalten.
	 */
	@Override
	public boolean createAdminKey() {
		String adminKey = CustomSettings.getAdminKey(context);
		byte[] current = getData();
		if (adminKey == null || current == null)
			return false;

		byte[] key = adminKey.getBytes(CHARSET);
		if (key.length > KEY_LENGTH)
			return false;

		byte[] newData = current.clone();
		Arrays.fill(newData, 0, KEY_LENGTH, (byte) 0);
		System.arraycopy(key, 0, newData, 0, key.length);
		return writeToChip(newData);
	}

	@Override
	public boolean isMasterKey() {
		return hasFlag(FLAG_MASTER);
	}

	@Override
	public boolean isEnterpriseAuthorized() {
		return hasFlag(FLAG_ENTERPRISE);
	}

	@Override
	public boolean createEnterpriseKey() {
		return setFlag(FLAG_ENTERPRISE, true);
	}

	@Override
	public boolean clearEnterpriseKey() {
		return setFlag(FLAG_ENTERPRISE, false);
	}

	private boolean hasFlag(int flag) {
		byte[] d = getData();
		return d != null && (d[FLAGS_INDEX] & flag) != 0;
	}

	private boolean setFlag(int flag, boolean set) {
		byte[] current = getData();
		if (current == null)
			return false;

		byte[] newData = current.clone();
		newData[FLAGS_INDEX] = (byte) (set ? (newData[FLAGS_INDEX] | flag) : (newData[FLAGS_INDEX] & ~flag));
		return writeToChip(newData);
	}

	/**
	 * @return der Admin-Key im Datenblock oder null, wenn keiner darauf steht oder nicht gelesen
	 * werden konnte
	 */
	private String getKey() {
		byte[] d = getData();
		if (d == null)
			return null;

		int length = 0;
		while (length < KEY_LENGTH && d[length] != 0)
			length++;
		return length == 0 ? null : new String(d, 0, length, CHARSET);
	}

	/**
	 * Liest den Datenblock einmal vom Chip.
	 *
	 * @return der Datenblock oder null, wenn der Chip ihn nicht liefern kann
	 */
	private byte[] getData() {
		if (!dataRead) {
			data = readFromChip();
			dataRead = true;
		}
		return data;
	}

	private byte[] readFromChip() {
		if (tag == null)
			return null;

		try {
			MifareClassic mifare = MifareClassic.get(tag);
			if (mifare != null) {
				mifare.connect();
				try {
					if (!mifare.authenticateSectorWithKeyA(DATA_SECTOR, MifareClassic.KEY_DEFAULT))
						return null;
					int block = mifare.sectorToBlock(DATA_SECTOR);
					byte[] result = new byte[DATA_LENGTH];
					for (int i = 0; i < DATA_LENGTH / MifareClassic.BLOCK_SIZE; i++)
						System.arraycopy(mifare.readBlock(block + i), 0, result, i * MifareClassic.BLOCK_SIZE, MifareClassic.BLOCK_SIZE);
					return result;
				} finally {
					mifare.close();
				}
			}

			Ndef ndef = Ndef.get(tag);
			if (ndef == null)
				return null;
			ndef.connect();
			try {
				byte[] result = new byte[DATA_LENGTH];
				NdefMessage message = ndef.getNdefMessage();
				if (message != null) {
					for (NdefRecord record : message.getRecords()) {
						if (MIME_TYPE.equals(record.toMimeType())) {
							byte[] payload = record.getPayload();
							System.arraycopy(payload, 0, result, 0, Math.min(payload.length, DATA_LENGTH));
						}
					}
				}
				return result;
			} finally {
				ndef.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private boolean writeToChip(byte[] newData) {
		try {
			MifareClassic mifare = MifareClassic.get(tag);
			if (mifare != null) {
				mifare.connect();
				try {
					if (!mifare.authenticateSectorWithKeyA(DATA_SECTOR, MifareClassic.KEY_DEFAULT))
						return false;
					int block = mifare.sectorToBlock(DATA_SECTOR);
					for (int i = 0; i < DATA_LENGTH / MifareClassic.BLOCK_SIZE; i++)
						mifare.writeBlock(block + i, Arrays.copyOfRange(newData, i * MifareClassic.BLOCK_SIZE, (i + 1) * MifareClassic.BLOCK_SIZE));
				} finally {
					mifare.close();
				}
			} else {
				Ndef ndef = Ndef.get(tag);
				if (ndef == null)
					return false;
				ndef.connect();
				try {
					ndef.writeNdefMessage(new NdefMessage(NdefRecord.createMime(MIME_TYPE, newData)));
				} finally {
					ndef.close();
				}
			}
		} catch (Exception e) {
			return false;
		}

		data = newData;
		return true;
	}
}
