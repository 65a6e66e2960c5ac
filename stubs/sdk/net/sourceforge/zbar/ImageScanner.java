// Stand-in for ZBar's ImageScanner (ZBar's decoder is a native Android library that no JVM
// loads): decodes a grey image with ZXing, restricted to the symbologies enabled through
// setConfig. Rows are scanned when X_DENSITY is above 0 and columns (the image turned a quarter)
// when Y_DENSITY is, so a 1D barcode is found either way round.
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {

    /** ZBar symbology ids and the ZXing formats that decode them, index by index. */
    private static final int[] SYMBOLOGIES = {
            Symbol.EAN8, Symbol.UPCE, Symbol.UPCA, Symbol.EAN13, Symbol.I25, Symbol.DATABAR,
            Symbol.DATABAR_EXP, Symbol.CODABAR, Symbol.CODE39, Symbol.PDF417, Symbol.QRCODE,
            Symbol.CODE93, Symbol.CODE128};
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.EAN_8, BarcodeFormat.UPC_E, BarcodeFormat.UPC_A, BarcodeFormat.EAN_13,
            BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODABAR,
            BarcodeFormat.CODE_39, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128};

    private final Set<Integer> enabled = new LinkedHashSet<Integer>();
    private int xDensity = 1;
    private int yDensity = 1;
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
        for (int symbology : SYMBOLOGIES) {
            enabled.add(symbology);
        }
    }

    public void setConfig(int symbology, int config, int value) {
        if (config == Config.ENABLE) {
            if (symbology == Symbol.NONE) {
                for (int each : SYMBOLOGIES) {
                    setEnabled(each, value != 0);
                }
            } else {
                setEnabled(symbology, value != 0);
            }
        } else if (config == Config.X_DENSITY) {
            // Only the sign of a density counts here: any value above 0 scans every row or column.
            // ZBar instead takes the value as the step between scanned lines, so 2 scans every
            // other line.
            xDensity = value;
        } else if (config == Config.Y_DENSITY) {
            yDensity = value;
        }
    }

    /**
     * @return how many barcodes were found; getResults() then holds them
     */
    public int scanImage(Image image) {
        if (!"Y800".equals(image.getFormat()) && !"GREY".equals(image.getFormat())) {
            throw new IllegalArgumentException("unsupported image format " + image.getFormat());
        }
        List<Symbol> symbols = new ArrayList<Symbol>();
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        for (int i = 0; i < SYMBOLOGIES.length; i++) {
            if (enabled.contains(SYMBOLOGIES[i])) {
                formats.add(FORMATS[i]);
            }
        }
        if (!formats.isEmpty()) {
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(hints);

            int width = image.getWidth();
            int height = image.getHeight();
            byte[] data = image.getData();
            Result result = null;
            if (xDensity > 0) {
                result = decode(reader, data, width, height);
            }
            if (result == null && yDensity > 0) {
                result = decode(reader, turn(data, width, height), height, width);
            }
            // At most one barcode is kept from an image here, whereas ZBar reports every symbol it
            // decodes in a scan.
            if (result != null) {
                symbols.add(new Symbol(symbologyOf(result.getBarcodeFormat()), result.getText()));
            }
        }
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    private void setEnabled(int symbology, boolean on) {
        if (on) {
            enabled.add(symbology);
        } else {
            enabled.remove(symbology);
        }
    }

    private static Result decode(MultiFormatReader reader, byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
                width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * @return the image turned a quarter clockwise (height x width)
     */
    private static byte[] turn(byte[] data, int width, int height) {
        byte[] turned = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                turned[x * height + height - y - 1] = data[y * width + x];
            }
        }
        return turned;
    }

    private static int symbologyOf(BarcodeFormat format) {
        for (int i = 0; i < FORMATS.length; i++) {
            if (FORMATS[i] == format) {
                return SYMBOLOGIES[i];
            }
        }
        return Symbol.NONE;
    }
}
