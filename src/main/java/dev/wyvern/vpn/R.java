package dev.wyvern.vpn;

/**
 * Provides application resource mappings for the project.
 */
public final class R {
  private R() {
  }

  /**
   * Application root drawable resource definitions.
   */
  public static final class drawable {
    public static int ic_stat_wyvern = 2131165357;

    private drawable() {
    }
  }

  /**
   * Application root mipmap resource definitions.
   */
  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {
    }
  }

  /**
   * Application root string resource definitions.
   */
  public static final class string {
    public static int app_name = 2131689500;

    public static int main_activity_title = 2131689561;

    private string() {
    }
  }

  /**
   * Application root style resource definitions.
   */
  public static final class style {
    public static int Theme_wyvern_test = 2131755636;

    private style() {
    }
  }

  /**
   * Application root XML resource definitions.
   */
  public static final class xml {
    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int export_paths = 2131886082;

    private xml() {
    }
  }
}
