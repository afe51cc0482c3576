package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;

/**
 * A data flavor that knows the name of the format its data is written in. Equality stays that of
 * DataFlavor (the MIME type), so a flavor handed in by the clipboard finds its format flavor.
 */
public class FormatDataFlavor extends DataFlavor {

  private String format = null;

  public FormatDataFlavor(String mimeType, String humanPresentableName) {
    super(mimeType, humanPresentableName);
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getFormat() {
    return format;
  }
}
