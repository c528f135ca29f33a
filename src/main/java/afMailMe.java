/*
 * Applet that lets a visitor type an email address and have a fixed message mailed to it over
 * SMTP. init reads the applet parameters, places a send button, an address field and an afMail2
 * scroller at fixed pixel positions, and loads the message body from the Message URL through
 * readMessage. A background thread repaints every 50 ms, which also advances the scroller. Pressing
 * Send checks the address; send then opens a socket to the code base host on port 25 and steps
 * through HELO, MAIL FROM, RCPT TO and DATA, and the outcome is shown in the scroller.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextField;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

//Title:        afMailMe
//Description:  A private email Applet to replace Mailtos
public class afMailMe extends Applet 
implements Runnable
{ 
  /**
   * Holds each line read from the message URL; it is null once the loop in readMessage ends.
   */
  String line="XX";
  String lines[];
  int lineCount;
  /**
   * Set by init when the MailFrom parameter is absent; send then uses the recipient as the sender
   * too.
   */
  boolean mailFromMissing;
    private String m_Usercode = "12345";
    private URL my_page;
    private String STmy_page ;
    private int App_number = 1;    
    boolean ON_THE_WEB = true;
    private String WhICHAppID ;
    private String proto_my_page;
    private final String PARAM_Usercode = "Usercode";
    int xpos = 1;
    int ypos = 22;
    private String docbase = " could not find?";
  /**
   * Footer appended to every message; init empties it when ShowSilk is false.
   */
  private String footer ="\n \n "+
                      "------------------------------------------------------------------------------- \n "+
                      "This message was sent using Remindme another Webpage applet by \n "+  
                      "Sample Applets http://applets.example/"+ 
                      " \n "+ 
                      "------------------------------------------------------------------------------- ";
 
                      
  String messageBody ="The Message file was not found, you must include the full URL including http:// \n ";
  String mmm;
  String recipient;
  Button sendButton = new Button("Send");
 /**
  * Filled by init with the code base host when still null.
  */
 String serverHostName; //Post mail to this host
    boolean standalone;
     int smtpPort = 25;
     
 Socket socket;
 /**
  * Both streams are replaced on each call to send.
  */
 PrintStream out;        // To send to smtp.server
 DataInputStream input;  // To read from smtp.server
 InetAddress remoteAddress; // The address to which we connected
 // Our own address.
 InetAddress localAddress;
  
  TextField emailaddress = new TextField("Your Email Address?");
  afMail2 disp;
  Thread thread; 
 /**
  * Interrupting the repaint thread, which then ends, and nulling the field lets start create a fresh
  * thread later; handleEvent calls stop() again before start() after a send.
  */
 public void stop() { 
        if(thread != null) {
        thread.interrupt();
        thread = null;
        
        }
    }
    public void paint(Graphics g) 
    {
    // Each applet paint also repaints the scroller; together with run this is what animates it.
    disp.scroll();
    
    makebackground(g);

	setBackground(Color.lightGray);
	g.setColor(Color.lightGray);

	Dimension d = size();
	
	// Raised outer border with a sunken inner border two pixels inside it.
	g.fill3DRect(0,0, d.width -1, d.height-1,true);
        g.draw3DRect(2,2, d.width -5, d.height-5,false);
       
    }
    public boolean mouseUp(Event e, int x, int y) 
    {
    return true;
    }
    public String getAppletInfo()
    {
        return "Name: afMailMe\r\n" +
               "Author: Sample Applets\r\n" +
               "Address: http://applets.example";
    }
    //Get parameter info
    public String[][] getParameterInfo() {
        String[][] info = {
	{"Message", "String", "Parameter description"},
	{"MailFrom", "String", "Parameter description"},
	{"MailHeader", "String", "Parameter description"},
	{"ShowSilk", "boolean", "Parameter description"},
	{"UserCode", "String", "Parameter description"},
	{"ScrollExtend", "String", "Parameter description"},
        };
        return info;
    }
   
    public void destroy() {
    }
    public void readMessage()
{
      try {
       if (m_Message.indexOf("http://") < 0) return;
	
               // The body starts with a newline on registered pages, otherwise with the
               // unregistered banner.
               messageBody = "\n";
                 if (isRegistered(4,STmy_page))
		  messageBody =  messageBody ;
		  else 
		  messageBody =  "-------------------------------------------------------------------- \n "+
			    "This Message has been sent with an Unregistered Version of MailMe! \n "+
			    "-------------------------------------------------------------------- \n";
			    
		URL url = new URL(m_Message);
	
		DataInputStream text = new DataInputStream(url.openStream());
			
		lineCount = 0;
               
		// Each line is appended with CRLF, and lineCount counts them.
		try {
		while((line=text.readLine()) != null)
		{
		
		lineCount++;
		messageBody = messageBody + line + "\r\n";
		
		}
		} finally {
		text.close();
		}

	} catch (MalformedURLException mur) {
	
		// A read failure replaces the whole body with a notice naming the URL; the mail can still
		// be sent with that notice.
		messageBody = "Error in reading information; check to see your applet parameters are correct or make sure the Message URL  \n "+
		"refers to a file on the Host Computer! There is no information at: " + m_Message + "\n";
	
	} catch (IOException iox) {
	
		messageBody = "Error in reading information; check to see your applet parameters are correct or make sure the Message URL  \n "+
		"refers to a file on the Host Computer! There is no information at: " + m_Message + "\n";
		
	}

}


  public boolean isRegistered( int base1,String cpage )
  {

	String mustproduce ="f-";
                  String verifyID = "3M";
                  
   int MYKEY = 1133;
                  
	int numberofpossible = 1;
	// Pages not loaded over http skip the check and count as registered.
	if (getDocumentBase().getProtocol().compareTo("http") == 0)
	{
	int sn = 1;
	
	String scode = ""; String encC = "";
	 scode = getParameter("RegistrationID");
	 
	  if (scode == null) return false;
   
	 if (scode != null)
	 encC = scode; else encC = "";
	 
	 encC = encC.trim();
	 String endc ="";
	 int kl = encC.length();
	 String encnc = ""; 
	 int kg = kl;
	 // Codes of 9 characters or fewer are rejected before any parsing.
	 if (encC.length() <= 9) { 
	 return false;
	 }	
	 // Build the registration code in reverse order
	 try
	 {
	 // Each pass takes the single character at kg, walking from the end to the start, so endc is
	 // the code reversed: "abc" gives "c", "b", "a", and the last pass, with kg clamped to 0, adds
	 // the empty substring(0,0).
	 for (int f = 0; f <= kl; f++)
	 {
	 kg--;
	 if (kg <= 0) kg = 0;
	 encnc = encC.substring(kg,kl-f);
	 endc = endc + encnc;
	 }
	 }
	 catch (Exception abb) {
	 return false;
	 }
	 encC = endc;
	 kl = encC.length();
	String ss ="";
	
	// ss is the first two characters of the reversed code and verifyID the last two; dd is what
	// lies between, minus the first two and the last three.
	ss = encC.substring(0,2);
	verifyID = encC.substring( kl - 2,kl );
	
	String dd = encC.substring(2 ,kl-3 );
	
	int fg = dd.indexOf("-");
	
	if ((fg < 0)) return false;
	
	String ff = dd.substring(0,fg);
	// The text on both sides of the first dash is joined and parsed as an int; non-digits or a
	// value outside int range return false.
	String bb = dd.substring(fg+1,dd.length());
	String agg = ff+ bb;
	 String test1 = "Code:"+ scode + " The Reverse:" + encC+ " licence:" + ss + "  Version" +verifyID + "\n" + dd + "  " + agg  ;
	
	int total = 1;
	int gg;
	 try
	    {   gg = Integer.parseInt(agg);
		} catch(Exception err)
		{
		
		String ggg = "0"; return false;
		}
		total = 0;
		 // The digits of the reversed code must be a multiple of MYKEY
		 total = gg % MYKEY; 
                        boolean xk = verifyID.equals("3M");
                         boolean xj = mustproduce.equals(ss);
			 
		 String tttt = "not Registered";
                 
		// All three tests must hold at once: divisibility, the trailing pair and the leading pair.
		if ((total == 0)&& (xk)&& (xj ) )
		{
		 String verify = "Licenced";
		return  true;
		} else return false;
		
	 }
	 else
                {
                  return true;
 }    
			 } 

	
	   /**
	    * Drawing goes through an off-screen image without clearing the screen first, so the 50 ms
	    * repaint loop shows whole frames.
	    */
	   public final synchronized void update(Graphics g)
       {
           Dimension d = size();
           if ((offScreenImage == null) || (d.width != offScreenSize.width) || (d.height != offScreenSize.height))  {
               offScreenImage = createImage(d.width, d.height);
               offScreenSize = d;
               offScreenGraphics = offScreenImage.getGraphics();
           }
           paint(offScreenGraphics);
           g.drawImage(offScreenImage, 0, 0, null);
       }
       private Image offScreenImage;
       private Dimension offScreenSize;
       private Graphics offScreenGraphics;

         void sendCommand(String cmd) throws IOException {
  System.out.println("gg out:" + cmd);
  // Each line ends with CRLF, as SMTP wants; the flush pushes the command out before the blocking
  // read; exactly one reply line is read and printed to standard output. As the first command reads
  // the greeting, each read takes the reply to the line before; a refusal (4xx or 5xx) or no reply
  // ends the send with an error.
  out.print(cmd + "\r\n");
  out.flush();

  String line = input.readLine();
  System.out.println("gg in:" +line);
  if (line == null || line.startsWith("4") || line.startsWith("5"))
    throw new IOException("Refused by the mail server: " + line);
  
    }
    //Start the applet
    public void start() {
        // A new thread is created only when none is running.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        
        }
    }
    public void showStatus(String status) 
    {
        System.out.println(status);
	// Status text always goes to standard output and reaches the browser only when standalone is
	// false.
	if (standalone) return;
        super.showStatus(status);

    }
    public boolean mouseDown(Event e, int x, int y) 
    {
  
    return true;
    }
 public void run() {
 // Repaints every 50 ms until the thread is interrupted, which leads to stop() and ends it.
 for (;;) {
 try {
	 repaint();
	 Thread.sleep(50);
	
	}
	catch(InterruptedException ex ) 
	{
	stop();
	return;
	}
	}
	} 
	private String m_Message = " The Message parameter has not been set! please check your html file";
   private String m_MailFrom = "";
   private String m_Mailheader = "A Message for you!";
   private boolean m_ShowSilk = true;
   private String m_UserCode = "Q34532k";
   private String m_BackImage = "";
   private String m_ScrollExtend = "";
   
   private final String PARAM_Message = "Message";
   private final String PARAM_MailFrom = "MailFrom";
   private final String PARAM_MailHeader = "MailHeader";
   private final String PARAM_ShowSilk = "ShowSilk";
   private final String PARAM_UserCode = "UserCode";
   private final String PARAM_BackImage = "BackImage";
   private final String PARAM_ScrollExtend = "ScrollExtend";
   /**
    * Hex colour for the scroller text, overridden by the ScrollColor parameter.
    */
   String scrollColor = "ff0000";
   int appWidth;
    //Initialize the applet
    public void init() {
    
         Font f1 = new Font("TimesRoman",Font.BOLD, 14);
        sendButton.setFont(f1);
      
        my_page = getDocumentBase();
        STmy_page = my_page.toString();
        proto_my_page = my_page.getProtocol();
	if (proto_my_page.compareTo("http") == 0) ON_THE_WEB = true;
	else 
	ON_THE_WEB = false;
        
          docbase = getDocumentBase().toString()+ "\n";

        setLayout(null);
        
        setBackground(Color.gray);
      
         // ScrollExtend is read before the scroller is built because it becomes part of the
         // scroller's label.
         String paramS = getParameter(PARAM_ScrollExtend);
           if (paramS != null) m_ScrollExtend = paramS;
        appWidth = size().width;
	 // With a null layout, positions are absolute: in a 300 px wide applet the button sits at x
	 // 232 and the scroller is 227 px wide at (3,3).
	 add(sendButton).resize(63,25);
	  sendButton.move(appWidth - 68,5);
	  
	  Font f2 = new Font("Courier",Font.PLAIN, 12);
          emailaddress.setFont(f2);
	  emailaddress.setBackground(Color.gray);
	  
	  add(emailaddress).resize(appWidth -3,26);
	  emailaddress.move(xpos,ypos +10);
                 
          emailaddress.selectAll();
	
	 setBackground(Color.white);
	
        if (serverHostName == null) { serverHostName = getCodeBase().getHost(); }
            
        String paramS3 = getParameter("ScrollColor");
        if (paramS3 != null) scrollColor = paramS3 ;
	// Passing appWidth - 73 as the strip width, the same as the scroller's width, makes both copies
	// of the label start at or beyond its right edge.
	disp  = new afMail2 (scrollColor, this,"MailMe by Sample Applets! " + m_ScrollExtend,
               true,appWidth-73);
	   emailaddress.setForeground(Color.darkGray);
	    disp.resize(appWidth-73,28);
	disp.move(3,3);
	
	add(disp);
        String paramS2 = getParameter(PARAM_Message);
        if (paramS2 != null) {
            m_Message = paramS2;
        }
	String paramS0 = getParameter(PARAM_MailFrom);
       if (paramS0 != null) {
            m_MailFrom = paramS0;
        } else {
	mailFromMissing= true;
	}
        String paramS7 = getParameter(PARAM_MailHeader);
        if (paramS7 != null) {
            m_Mailheader = paramS7;
        }
        String paramS5 = getParameter(PARAM_ShowSilk);
        if (paramS5 != null) {
            m_ShowSilk = Boolean.valueOf(paramS5).booleanValue();
        }
       if (!m_ShowSilk){
	 footer = "";
	 }
        String paramS6 = getParameter(PARAM_UserCode);
        if (paramS6 != null) {
            m_UserCode = paramS6;
        }
        String paramS3s = getParameter(PARAM_BackImage);
        if (paramS3s != null) {
            m_BackImage = paramS3s;
        }
        // readMessage runs last so that m_Message has already been read; init waits until the message
        // URL has been read.
        readMessage();
       	
    }
                
 public void makebackground(Graphics g)
  {
      
   }
   
    public boolean handleEvent(Event evt) 
    {
	 
    if (evt.target == sendButton)
    {
	if (evt.id == Event.ACTION_EVENT)
	{
	
                 String Eaddress = emailaddress.getText();
                 // The address needs an '@' after its first character and no CR or LF, since it
                 // goes straight into SMTP command lines: "@x" is rejected, "a@x" is accepted.
                 if (Eaddress.indexOf("@") <= 0 || Eaddress.indexOf('\r') >= 0 || Eaddress.indexOf('\n') >= 0)
	    {
		
		disp.setLabel("This email address is invalid, please check and try again! ");
		
		return false;
		}
         
	    if (docbase.startsWith("http://"))
	    {
	    disp.setLabel("");
	    sendButton.setLabel("Wait");
	    thread.interrupt();
	    
	  try{  
	   // send runs on the event thread, so the interface waits until the whole SMTP exchange ends.
	   send();
	    }catch(Exception excc) 
	    {
	    // On failure the error goes to the status line, the button reads "Error!" and the scroller
	    // shows a notice, and the event still counts as handled.
                 showStatus("Error; message send failed:\n  " + excc.toString());
		sendButton.setLabel("Error!");
		disp.setLabel("An Error has occured the Host MailServer may be down or may not allow access to this applet!");
		stop(); start();
	        return true;
	    }
	 
		showStatus("Message sent");
	    
	    sendButton.setLabel("Sent!");
		disp.setLabel("A message has been sent to: " + recipient + " Thankyou for Using MailMe!");
	    
	    stop(); start();
		
	   }
	    else 
	    {
	    disp.setLabel("This applet must be on an Internet Webpage before it can send any email");
	    
	    }
	return true;
        }
    }
        return super.handleEvent(evt);
    }
     public               void send() throws IOException, Exception 
{
          
// The socket is opened before the try, so a failed connection reaches handleEvent without the
// cleanup below.
socket = new Socket(serverHostName, smtpPort);

        try {
          
            remoteAddress = socket.getInetAddress();
            localAddress = InetAddress.getLocalHost();

            out    = new PrintStream(socket.getOutputStream());
            input  = new DataInputStream(socket.getInputStream());
 // The address is read from the field again and rechecked for CR or LF, since it becomes RCPT TO
 // and possibly MAIL FROM.
 recipient = emailaddress.getText();
 if (recipient.indexOf('\r') >= 0 || recipient.indexOf('\n') >= 0)
   throw new IOException("Invalid email address");
 if (mailFromMissing)
   m_MailFrom = recipient;
sendCommand("HELO " + localAddress.toString());
sendCommand("MAIL FROM:<"+m_MailFrom+">");

sendCommand("RCPT TO:<"+recipient+">");
sendCommand("DATA");
// Subject header, blank line, message body, source page and footer all go out in one call; the
// "." line that follows ends the DATA section.
sendCommand("Subject:"+m_Mailheader+"\n \n"+messageBody+"This message was sent from: " + docbase + footer);

sendCommand(".");

        } catch (Exception ex) {
            // Any failure during the exchange closes the socket and rethrows, so handleEvent shows
            // its error message.
            socket.close();
            showStatus("No host nick");
            throw ex;
        }
        socket.close();
    }

}
