package e;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Random;

public class SrtpSession extends SrtpTransformer implements SrtpEventListener{
  public long rollover;
  public long index;
  public char lastSeq;
  private boolean active;
  private SrtpSink listener;
  public long syncValue;
  DatagramSocket socket;
  SocketAddress remoteAddress;
  SocketAddress localAddress;
  String name;
  public SrtpCipher encryptor;
  public SrtpCipher decryptor;
  protected boolean ready;
  public long timestamp;
  public long randomSeed;
  public int mode;
  public int flags;
  public int payloadType;
  int ssrc;

  static final Random random = new SecureRandom();
  static final int HEADER_LENGTH = 12;
  private static final int RTP_VERSION = 2;
  int port;
    
 
  public SrtpSession(int ssrc,
                     String phrase,
                     int listenPort,
                     String address,
                     int port,int offset)
                     throws SocketException {
    this(ssrc,new DatagramSocket(listenPort),new InetSocketAddress(address,port),offset);
  }
  
  public SrtpSession(int ssrc, DatagramSocket s, InetSocketAddress la,int offset) {
	super();
    listener = null;
    syncValue = -1L;
    socket = null;
    remoteAddress = null;
    localAddress = null;
    receiveThread = null;
    name = "";
    encryptor = null;
    decryptor = null;
    ready = false;
    this.port = offset;
    timestamp = 0L;
    randomSeed = 0L;
    mode = 0;
    flags = 0;
    payloadType = 101;
    lastException = null;
    reuseBuffer = false;
    rollover = 0L;
    lastSeq = 0;

    socket = s;
    remoteAddress = la;
    this.ssrc = ssrc;
    name = "SRTPSession" + ssrc;
    timestamp = 0L;
    // nextInt can be negative, and widening to long keeps the sign.
    randomSeed = random.nextInt();
    active = true;
  }

  volatile Thread receiveThread;

  static protected class SrtpException extends IOException {
     SrtpException(String msg){ super(msg); }
  }

  private boolean reuseBuffer;
  public void setReuseBuffer(boolean usebuffer){
	  reuseBuffer=usebuffer;
  }
  protected void receivePackets(){
	// Datagrams longer than 200 bytes are cut off to fit the buffer.
	byte[] buffer = new byte[200];
    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
    // stop() ends this loop only after a blocking receive returns. An IOException is logged and
    // the loop keeps receiving, unless the socket is closed.
    while (receiveThread != null){
        try{
        socket.receive(dp);
          parsePacket(dp);
          if (reuseBuffer) dp = new DatagramPacket(buffer, buffer.length); 
        }catch (IOException e){
          Logger.info(e.toString());
	  lastException =e;
          if (socket.isClosed()) stop();
        }
    }
  }

  void checkPacket(byte[] value,int offset)
    throws SrtpException{
  }

  public void setListener(SrtpSink l){
    listener = l;
  }

  public void stop(){
    receiveThread = null;
  }

  
  // reads a big-endian unsigned 32-bit value
  static long readInt(byte[] b,int off){
    // Masking each byte with 0xFF stops sign extension, so the result is always 0 to 2^32-1.
    return ((long)b[off++]&0xFF)<<24|((long)b[off++]&0xFF)<<16|((long)b[off++]&0xFF)<<8|(long)b[off++]&0xFF;
  }


  public void send(byte[] out,long time,int outlen)     throws SocketException, IOException {
      sendPacket(out,time,outlen,false);
  }

  protected void parsePacket(DatagramPacket dp)
    throws IOException {
       Logger.info("SRTP try to parse");
  }
  
  /**
   * Picks the rollover count that puts seqno nearest lastSeq, then builds the 48-bit index as
   * (count << 16) | seqno. For example, with lastSeq 65530 and seqno 5, diff is -65525, so the
   * count is rollover + 1.
   */
  long computeIndex(int seqno)
    {
    // start from the current rollover counter
    long tmp = rollover;
  
    // see if we rolled over recently
    int diff = seqno - lastSeq;
    if (diff < Short.MIN_VALUE)
      {
      tmp = rollover + 1L;
      }
  
    // see if the client has sent a straggler from before the rollover
    if (diff > Short.MAX_VALUE)
      tmp = rollover - 1L;
  
    // sanity check
    if (tmp < 0L)
      tmp = 0;
  
    // create the index
    return (tmp << 16) | seqno;
    }

  public long getIndex(){
    return index;
  }

  protected void forward(byte[] b , long val, int len, char seqno){
    if (listener!=null){
      listener.send(b,val,computeIndex(seqno));
    }
  }

  protected void sendPacket(byte[] packet,long val,int length,boolean forward)
    throws IOException{
    try{
       if (false) throw new IOException();
       Logger.info("SRTP try to send");
    }catch (IOException e){
        lastException =e;
      Logger.info("Not sending SRTP "+port+" to "+remoteAddress.toString()+"ex = "+e.getMessage());
      throw e;
    }

  }




  public long getTimestamp(){
    return timestamp;
  }
  public Exception getLastException() {
	  return lastException;
  }
  private Exception lastException;
  int getAuthLength(byte[] b,int off) throws SrtpException{
    return 0;
  }
  public void updateSeq(char s){
    int diff = s - lastSeq;
    if (s==0){
	Logger.debug("seqno = 0 _index ="+index+" _roc ="+rollover+" _s_l= "+(0+lastSeq)+" diff = "+diff+" mins="+Short.MIN_VALUE);
    }
    // The rollover count only moves forward, on a wrap from a high lastSeq to a low s. A packet from
    // before the last wrap or older than lastSeq leaves both as they are (RFC 3711, 3.3.1).
    if (diff<Short.MIN_VALUE) rollover++;
    if (diff<Short.MIN_VALUE || (diff>0 && (diff<=Short.MAX_VALUE || rollover==0))) lastSeq = s;
  }

  public void setSync(long sync) throws SrtpException{
    // -1 means no sync value has been set yet. The first value is kept; the same value is accepted
    // again and a different one throws.
    if (syncValue==-1)syncValue=sync;
    else if (syncValue!=sync) throw new SrtpException("Sync changed: was "+syncValue+" now "+sync);
  }
  public void close(){
    stop();
    if (socket!=null) socket.close();
  }

  public DatagramSocket getSocket(){
   return socket;
  }
  public boolean isStopped(){
    return receiveThread==null;
  }
  public void setPayloadType(int pt){
    payloadType=pt;
  }
  public boolean authenticate( byte[] packet, long sync,boolean control)throws SocketException, IOException{
    return true;
  }
  public void sendControl(String pt, long sync,int off,int len)     throws SocketException, IOException{
  }
}
