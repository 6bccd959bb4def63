/**
 * Describes the shipped resources for ResourceLoader: how many slots each bank has (indexed like
 * ResourceLoader.fileExtensions) and one flag byte per slot, bank after bank (bits as ResourceLoader
 * documents them; 0 means no resource).
 */
public final class ResourceTable {

    // Bank 1: images /2.png to /254.png (no /7.png); bank 2: sounds /1.mid to /5.mid; bank 6: palettes /1.plt to /6.plt.
    public static final int[] counts = {0, 255, 6, 0, 0, 0, 7};

    /**
     * Bank 1 takes slots 0 to 254, bank 2 slots 255 to 260 and bank 6 slots 261 to 267. Slot 0 of
     * each bank and /7.png stay 0, so they have no resource.
     */
    public static final byte[] flags = new byte[255 + 6 + 7];

    static {
        for (int idx = 2; idx < 255; idx++) {
            if (idx == 7) {
                continue;
            }
            // Images that palettes recolour are kept as raw bytes (flag 32) for patching.
            boolean recoloured = idx == 6 || idx >= 83 && idx <= 132 || idx >= 174 && idx <= 178;
            flags[idx] = (byte) (recoloured ? 2 | 32 : 2);
        }
        // Starts at 1, leaving the bank's slot 0 empty.
        for (int idx = 1; idx < 6; idx++) {
            flags[255 + idx] = 2;
        }
        for (int idx = 1; idx < 7; idx++) {
            flags[255 + 6 + idx] = 2;
        }
    }
}
