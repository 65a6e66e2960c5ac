// Stand-in for ZBar's SymbolSet (ZBar's decoder is a native Android library that no JVM loads):
// the barcodes one ImageScanner.scanImage found.
package net.sourceforge.zbar;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {

    private final List<Symbol> symbols;

    SymbolSet(List<Symbol> symbols) {
        this.symbols = Collections.unmodifiableList(symbols);
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }

    public int size() {
        return symbols.size();
    }
}
