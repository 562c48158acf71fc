package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Settings and the score table, kept in one record of an RMS store. settings[0] is the sound
 * volume (0 or 100), settings[2] the highest unlocked level. Scores are sorted best first; each
 * name is stored as encodeText makes it.
 */
public final class SaveData {

	public byte[] settings = {100, 0, 0};

	public int[] scores = new int[5];

	public byte[][] names = new byte[5][0];

	public final void load() {

		try {
			RecordStore store = RecordStore.openRecordStore("save", true);

			if (store.getNumRecords() > 0) {

				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				in.readFully(settings);

				for (int i = 0; i < 5; i++) {

					scores[i] = in.readInt();
					names[i] = new byte[in.readByte()];
					in.readFully(names[i]);
				}
			}
			store.closeRecordStore();

		} catch (Exception e) {

			System.out.println("load " + e);
		}
	}

	public final void save() {

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(settings);

			for (int i = 0; i < 5; i++) {

				out.writeInt(scores[i]);
				out.writeByte(names[i].length);
				out.write(names[i]);
			}

			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);

			if (store.getNumRecords() == 0) {

				store.addRecord(data, 0, data.length);

			} else {

				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();

		} catch (Exception e) {

			System.out.println("save " + e);
		}
	}

	/**
	 * Puts the score in its place among the five, pushing lower ones down, then saves. A score
	 * below all five is dropped.
	 */
	public final void saveScore(int score, byte[] name) {

		for (int i = 0; i < 5; i++) {

			if (score >= scores[i]) {

				for (int j = 4; j > i; j--) {

					scores[j] = scores[j - 1];
					names[j] = names[j - 1];
				}
				scores[i] = score;
				names[i] = name;
				break;
			}
		}
		save();
	}
}
