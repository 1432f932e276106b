// Stand-in for the DASH2 device, not the device itself: it plays the device on a serial port so that
// the configuration tool can be tried without one. socat links a pseudo-terminal as /dev/ttyACM0 and
// runs this program on the other side:
//   socat PTY,link=/dev/ttyACM0,raw,echo=0 EXEC:"java stubs/Dash2Device.java 11 2"
// Arguments: firmware version and pcb type (11 and 2 when none). Every command received is printed
// on stderr. Commands end in 'g' or a line break.
import java.io.InputStream;
import java.io.PrintStream;

public class Dash2Device {

static int canspeed;
static int ecutype;
static int fwv=11;
static int canres;
static int pcbtype=2;
static int slot[]=new int[8];
static PrintStream out=System.out;

public static void main(String[] args) throws Exception {
if (args.length>0) fwv=Integer.parseInt(args[0]);
if (args.length>1) pcbtype=Integer.parseInt(args[1]);
defaults();
InputStream in=System.in;
StringBuilder cmd=new StringBuilder();
int c;
while ((c=in.read())!=-1){
  if (c=='g' || c=='\n' || c=='\r'){
    String command=cmd.toString();
    cmd.setLength(0);
    if (command.length()>0 || c=='g'){
      System.err.println(command+(c=='g' ? "g" : ""));
      answer(command);
    }
  }
  else cmd.append((char)c);
}
}

static void defaults(){
canspeed=1;
ecutype=11;
canres=1;
int start[]={0,1,5,3,2,6,4,7};
for (int h=1;h<8;h++) slot[h]=start[h];
}

// Sends one line, then waits a little so that each line reaches the port on its own.
static void line(String text) throws Exception {
out.print(text+"\n");
out.flush();
Thread.sleep(30);
}

static void answer(String command) throws Exception {
String f[]=command.split(",");
if (command.equals("s,1,2,5")){
  int v[]={canspeed,ecutype,fwv,canres,pcbtype,0,0};
  line("v"+list(v));
  int p[]=new int[7];
  for (int h=1;h<8;h++) p[h-1]=slot[h];
  line("p"+list(p));
}
else if (command.equals("s,1,2,3")) line("d");
else if (command.equals("s,1,2,4")){
  defaults();
  line("d");
}
else if (f.length==3 && f[0].equals("p")) slot[Integer.parseInt(f[1])]=Integer.parseInt(f[2]);
else if (f.length==4 && f[0].equals("s") && f[2].equals("3")) canspeed=Integer.parseInt(f[3]);
else if (f.length==4 && f[0].equals("s") && f[2].equals("4")) ecutype=Integer.parseInt(f[3]);
else if (f.length==4 && f[0].equals("s") && f[2].equals("5")) canres=Integer.parseInt(f[3]);
else if (!command.matches("[sltr],[0-9,]*|[1-3],[0-9]+,[0-9]+,[0-9]+")) line("Unknown command: "+command);
}

// ",a,b,...,sum": the values, then their sum as the check field.
static String list(int values[]){
String text="";
int sum=0;
for (int h=0;h<values.length;h++){
  text=text+","+values[h];
  sum=sum+values[h];
}
return text+","+sum;
}
}
