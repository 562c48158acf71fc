package unnamed;

import java.io.DataInputStream;

/**
 * Reads a pak file from the MIDlet jar: a sequence of blocks, each an int length and then that
 * many bytes. Paths are relative to this package. Mode 1 is the only one used: plain blocks.
 */
public final class PakLoader {

	private DataInputStream stream;

	public final void open(String path, int mode) {

		stream = new DataInputStream(getClass().getResourceAsStream(path));
	}

	public final byte[] readBlock() {

		try {
			byte[] block = new byte[stream.readInt()];
			stream.readFully(block);
			return block;

		} catch (Exception e) {

			System.out.println("pak " + e);
			return new byte[0];
		}
	}

	public final void skip(int count) {

		for (int i = 0; i < count; i++) {

			readBlock();
		}
	}

	public final void close() {

		try {
			stream.close();

		} catch (Exception e) {

			System.out.println("pak " + e);
		}
	}
}
