package quarivia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * Uploads to a real FTP server on 127.0.0.1, with tags, deletion and the pending list.
 */
public class FtpUploaderTest {

  FakeFtpServer server;
  UnixFakeFileSystem files;
  PhoneCore phone;
  ByteArrayOutputStream out = new ByteArrayOutputStream();
  PrintStream stdout = System.out;
  @TempDir
  Path dir;

  @BeforeEach
  void start() {
    files = new UnixFakeFileSystem();
    files.add(new DirectoryEntry("/up"));
    server = new FakeFtpServer();
    server.setServerControlPort(0);
    server.addUserAccount(new UserAccount("rec", "secret", "/"));
    server.setFileSystem(files);
    server.start();
    PhoneCore.instance = null;
    phone = PhoneCore.getInstance();
    phone.serverAddress = "voip.example:5060";
    System.setOut(new PrintStream(out, true));
  }

  @AfterEach
  void stop() {
    System.setOut(stdout);
    server.stop();
  }

  String url() {
    return "ftp://rec:secret@127.0.0.1:" + server.getServerControlPort() + "/up";
  }

  String local(String name, String text) throws Exception {
    Path file = dir.resolve(name);
    Files.writeString(file, text);
    return file.toString();
  }

  String uploaded(String name) {
    FileEntry entry = (FileEntry)files.getEntry("/up/" + name);
    if ( entry == null ) {
      return null;
    }
    try {
      return new String(entry.createInputStream().readAllBytes());
    } catch (Exception myt) {
      return null;
    }
  }

  void upload(FtpUploader uploader) throws Exception {
    uploader.start();
    uploader.join(30000);
  }

  @Test
  void automaticUploadDeletesLocalFileAndSiblings() throws Exception {
    phone.autoUploadUrl = url();
    String wav = local("call1.wav", "voice data");
    String mp3 = local("call1.mp3", "mp3");
    upload(new FtpUploader(wav, "", phone, 2));
    assertEquals("voice data", uploaded("call1.wav"));
    assertFalse(new File(wav).exists());
    assertFalse(new File(mp3).exists());
    assertTrue(out.toString().contains("VREC,-1,3,2,"), out.toString());
  }

  @Test
  void tagsNameTheRemoteFile() throws Exception {
    String wav = local("call2.wav", "tagged");
    upload(new FtpUploader(url() + "/FILENAME-SERVER-COUNTER-DATETIME", wav, "", phone));
    String name = "call2.wav-voip.example-" + PhoneCore.uploadCounter + "-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d";
    assertTrue(files.listNames("/up").stream().anyMatch(n -> n.toString().matches(name)), files.listNames("/up").toString());
    assertTrue(new File(wav).exists());

    phone.autoUploadUrl = url() + "/USER-CALLID-CALLER-CALLED-DATE-FILENAME";
    upload(new FtpUploader(wav, "x.wav", phone, 3, "id7", "ann", "100", "200"));
    assertEquals("tagged", uploaded("ann-id7-100-200-" + PhoneCore.dateString() + "-x.wav"));

    upload(new FtpUploader(url() + "/up_THEFILE", wav, "y.wav", phone));
    assertEquals("tagged", uploaded("up_y.wav"));
  }

  @Test
  void failedUploadStaysPendingUntilAGoodOne() throws Exception {
    phone.pendingUploadMode = 1;
    String wav = local("call3.wav", "later");
    String empty = local("empty.wav", "");
    upload(new FtpUploader("ftp://rec:secret@127.0.0.1:1/up", wav, "", phone));
    assertTrue(phone.pendingUploads.contains("call3.wav," + wav + ","));
    assertTrue(out.toString().contains("VREC,-1,4,2,"));
    assertTrue(new File(wav).exists());

    phone.uploadUrl = url();
    upload(new FtpUploader(empty, ""));
    assertTrue(out.toString().contains("no upload data"));
    assertTrue(phone.pendingUploads.contains("empty.wav," + empty + ","));

    upload(new FtpUploader(wav, "", phone, 2));
    assertEquals("later", uploaded("call3.wav"));
    assertFalse(phone.pendingUploads.contains(wav));
    assertFalse(new File(wav).exists());
  }

  @Test
  void defaultAccountIsNotDecoded() throws Exception {
    phone.defaultUploadLevel = 2;
    String wav = local("call4.wav", "kept");
    upload(new FtpUploader(wav, "", phone, 3));
    assertTrue(out.toString().contains("VREC,-1,4,2,encrypted__6__"), out.toString());
    assertTrue(new File(wav).exists());
  }

  /**
   * An FTP server that takes the login, then resets the data connection of a STOR before it says 150.
   */
  static ServerSocket resettingServer() throws Exception {
    ServerSocket control = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(() -> {
      try (Socket client = control.accept(); ServerSocket data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
        PrintStream reply = new PrintStream(client.getOutputStream(), true);
        reply.print("220 ready\r\n");
        for (String line; (line = in.readLine()) != null; ) {
          int port = data.getLocalPort();
          if ( line.startsWith("PASV") ) {
            reply.print("227 Entering Passive Mode (127,0,0,1," + (port >> 8) + "," + (port & 255) + ")\r\n");
          } else if ( line.startsWith("STOR") ) {
            Socket channel = data.accept();
            channel.setSoLinger(true, 0);
            channel.close();
            Thread.sleep(100);
            reply.print("150 go\r\n");
          } else {
            reply.print(line.startsWith("EPSV") ? "500 no\r\n" : "230 ok\r\n");
          }
        }
      } catch (Exception myt) {
      }
    });
    thread.setDaemon(true);
    thread.start();
    return control;
  }

  @Test
  void uploadCutByTheServerIsAFailure() throws Exception {
    phone.pendingUploadMode = 1;
    String wav = local("call5.wav", "cut off");
    ServerSocket control = resettingServer();
    upload(new FtpUploader("ftp://rec:secret@127.0.0.1:" + control.getLocalPort() + "/up", wav, "", phone));
    control.close();
    assertTrue(out.toString().contains("VREC,-1,4,2,"), out.toString());
    assertFalse(out.toString().contains("uploaded"), out.toString());
    assertTrue(phone.pendingUploads.contains("call5.wav," + wav + ","));
  }
}
