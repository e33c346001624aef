/*
 * Holds one contact as public string fields plus a numeric type, and converts it to and from a
 * single tab-separated line. parseLine reads fields in declaration order, storing each when its
 * closing tab arrives, and toLine writes them back in that same order, so output from toLine
 * parses back into the same values. refresh stamps PhoneCore.contactsChanged with the current
 * time.
 */
package quarivia;

public class ContactRecord{


   /**
    * The constants run from 1 to 16; parseLine uses TYPE_FOURTEEN as the number of tab-terminated
    * fields it reads.
    */
   public final static int TYPE_ONE =            1;
   public final static int TYPE_TWO =            2;
   public final static int TYPE_THREE =          3;
   public final static int TYPE_FOUR =           4;
   public final static int TYPE_FIVE =           5;
   public final static int TYPE_SIX =            6;
   public final static int TYPE_SEVEN =          7;
   public final static int TYPE_EIGHT =          8;
   public final static int TYPE_NINE =           9;
   public final static int TYPE_TEN =           10;
   public final static int TYPE_ELEVEN =        11;
   public final static int TYPE_TWELVE =        12;
   public final static int TYPE_THIRTEEN =      13;
   public final static int TYPE_FOURTEEN =      14;
   public final static int TYPE_FIFTEEN =       15;
   public final static int TYPE_SIXTEEN =       16;



   /**
    * When a line is parsed into an existing record, fields whose tab never arrives keep their
    * current values.
    */
   public String title = "Unknown";             /*0*/
   
   public String group = "";                    /*1*/
   public String phone = "";                    /*2*/
   public String address = "";                  /*3*/
   public String owner = "";                    /*4*/
   public String status = "";                  /*5*/
   public String birthday = "";               /*6*/
   public String nickname = "";           /*7*/
   public String note = "";                  /*8*/
   public String url = "";                  /*9*/
   public String extra = "";                     /*10*/
   public String language = "";
   public String category = "";
   int type = 0;

   //Tab-separated fields in declaration order, each followed by a tab; the last one is the numeric type

   public ContactRecord() {

     category = "";
     type = 0;

   }

   
   /**
    * The parse result is dropped, so a line shorter than 3 characters or with fewer than three
    * tabs still yields a record.
    */
   public ContactRecord(String line) {

     parseLine(line);

   }

   /**
    * Returns true only once the third tab is seen, which means the phone was read. For example,
    * "A\tB\tC\t" sets title A, group B and phone C and returns true. Text after the last tab is
    * never stored.
    */
   public boolean parseLine(String line){

     boolean ok = false;

     if (line.length() < 3) return false;

     StringBuilder value = new StringBuilder();
     // the tabs seen so far
     int tabCount=0;
     for (int i=0; i<line.length(); i++) {
       char ch = line.charAt(i);
       if (ch == '\t'){
         tabCount ++;
         // Stops at the fifteenth tab, so extra fields are ignored.
         if (tabCount>TYPE_FOURTEEN) break;
         switch (tabCount){
         case 1:
           title = value.toString();
           break;
         case 2:
           group = value.toString();
           break;
         case 3:
           phone = value.toString();
           ok=true;
           break;
         case 4:
           address = value.toString();
           break;
         case 5:
           owner = value.toString();
           break;
         case 6:
           status = value.toString();
           break;
         case 7:
           birthday = value.toString();
           break;
         case 8:
           nickname = value.toString();
           break;
         case 9:
           note = value.toString();
           break;
         case 10:
           url = value.toString();
           break;
         case 11:
           extra = value.toString();
           break;
         case 12:
           language = value.toString();
           break;
         case 13:
           category = value.toString();
           break;
         case 14:
           type = PhoneCore.stringToInt(value.toString());
           break;
         }

         // Clears the buffer so the next field starts empty.
         value.setLength(0);

       } else value.append(ch);

     }


     return ok;
   }

  /**
   * Each of the 14 fields is followed by a tab, matching what parseLine expects. A field
   * containing a tab would shift every later field when read back.
   */
  public String toLine(){
    StringBuilder sb = new StringBuilder();

    sb.append(title);
    sb.append('\t');

    sb.append(group);
    sb.append('\t');

    sb.append(phone);
    sb.append('\t');

    sb.append(address);
    sb.append('\t');

    sb.append(owner);
    sb.append('\t');

    sb.append(status);
    sb.append('\t');

    sb.append(birthday);
    sb.append('\t');

    sb.append(nickname);
    sb.append('\t');

    sb.append(note);
    sb.append('\t');

    sb.append(url);
    sb.append('\t');

    sb.append(extra);
    sb.append('\t');

    sb.append(language);
    sb.append('\t');

    sb.append(category);
    sb.append('\t');

    sb.append(PhoneCore.intToString(type));
    sb.append('\t');

    return sb.toString();

  }

  /**
   * Only the shared timestamp changes; this record is left as it is.
   */
  void refresh(){

    PhoneCore.contactsChanged = PhoneCore.currentTime();
  }


}
