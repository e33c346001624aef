package quarivia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The phone's string settings, kept in a properties file in the cache folder. asynccfgsave is the
 * time a save was asked for, 0 when nothing waits to be saved.
 */
public class Settings {

  PhoneCore phone = null;
  Properties values = new Properties();
  public long asynccfgsave = 0L;

  public Settings(PhoneCore phone) {
    this.phone = phone;
  }

  File file() {
    String dir = phone.cacheDir;
    if ( dir.length() < 1 ) {
      dir = System.getProperty("java.io.tmpdir");
    }
    return new File(dir, "quarivia.properties");
  }

  public String get(String key, String def) {
    return values.getProperty(key, def);
  }

  public void set(String key, String value) {
    values.setProperty(key, value);
  }

  public void load() {
    try {
      if ( file().isFile() ) {
        try (InputStream in = new FileInputStream(file())) {
          values.load(in);
        }
      }
    } catch (Throwable myt) {
      phone.logException(3, "settings load", myt);
    }
  }

  public void save() {
    try {
      try (OutputStream out = new FileOutputStream(file())) {
        values.store(out, "phone settings");
      }
      asynccfgsave = 0L;
      phone.log(5, "EVENT, settings saved to " + file());
    } catch (Throwable myt) {
      phone.logException(3, "settings save", myt);
    }
  }
}
