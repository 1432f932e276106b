/*
 * A Processing window that sets up a dashboard device over a serial port. Until a port answers,
 * draw calls findserial, which tries each listed port at 19200, 57600 and 115200 baud. The probe
 * succeeds once serialEvent sets conn after a 'p' or 'v' reply. Once connected, draw polls the
 * device on two timers and redraws the layout. The mouse and key handlers set textbox and
 * textboxtarget to pick an entry prompt or button set, then send text commands ending in 'g'.
 * serialEvent parses each line into shared fields that draw shows: slot assignments, CAN speed,
 * ECU type, firmware and board type.
 */
import processing.core.PApplet;
import processing.data.StringList;
import processing.serial.Serial;

public class DASH2_1_8 extends PApplet {

//VARIABLES
Serial myPort;
int val;
/**
 * Shared loop counter, reused by setup, draw and the mouse handlers; findserial declares its own
 * local i instead.
 */
int i;
int k;
/**
 * Characters typed while a prompt is open; enterkey parses or sends it, and ESC or a completed
 * entry clears it.
 */
String input = "";

boolean space=false;
boolean dotted=false;
boolean serialfound=false;
boolean textbox=false;
/**
 * Selects which prompt or button set is active. The values used are a parameter index 0 to 39 for
 * warning levels, 100 custom command, 101/102/122 LED RPM, 106 CAN speed, 109 reflash, 110 restore
 * defaults, 200/201 ECU lists, 210 CAN termination, and 301 to 303 colour swatches.
 */
int textboxtarget=0;
/**
 * Index of the parameter being dragged; 100 means none, a value outside the 41-entry par array, so
 * it is checked before use as an index.
 */
int chosenpar=100;
/**
 * Cycles 1 to 9 on clicks of the shiftlight RPM button.
 */
int rpmcount=0;

String serialname;

/**
 * Parameter index shown in each dash slot, filled by a checked 'p' reply; only indexes 1 to 7 are
 * written and read.
 */
int con[]=new int[9];
boolean conn=false;
boolean imapos=false;
boolean tryingnewserial=false;
/**
 * Time in millis of the last fast poll; lastreq2 is the same for the slow poll.
 */
long lastreq;
long lastreq2;
/**
 * Time of the last 'd' reply; draw shows DONE for 2000 ms after it.
 */
long writtenok;
long serbaud;
/**
 * 0 is shown as 1 Mbit and 1 as 500 kbps in the status line; it is overwritten by each checked 'v'
 * reply.
 */
int canspeed=10;
int ecutype=0;
boolean ecufound=false;
int fwv=0;
int canres=0;
int pcbtype=0;

/**
 * Linefeed; passed to bufferUntil so serialEvent fires once per received line.
 */
int lf = 10;   

/**
 * One draggable label. (x, y, w, h) is its hit box for overRect, and the name is drawn centred at
 * x+50, y+15. Only visible entries are drawn or picked.
 */
public class param{
public int num=0;
public int x=0;
public int y=0;
public int w=100;
public int h=18;
public String name=" ";
public boolean visible=false;


}

StringList log = new StringList();
param par[];


/**
 * Builds all 41 par entries with defaults, then places the named ones in the two right-hand
 * columns. par[10] is assigned twice, and the later block wins (750, 255, visible). Indexes 25 to
 * 30, 39 and 40 keep visible=false, and the loops elsewhere stop at 39, so par[40] is never drawn
 * or picked.
 */
public void setup() {
// SETUP

background(255); 

// ADD SENDER PARAMS
par=new param[41];
for(i=0; i<41; i++){
    par[i]=new param();
  
}



//set sender coordinates


par[1].x=650;
par[1].y=35;
par[1].name="AFR";
par[1].visible=true;
par[2].x=650;
par[2].y=55;
par[2].name="Boost";
par[2].visible=true;

par[3].x=650;
par[3].y=75;
par[3].name="Coolant Temp";
par[3].visible=true;


par[4].x=650;
par[4].y=95;
par[4].name="Air Temp";
par[4].visible=true;


par[5].x=650;
par[5].y=115;
par[5].name="RPM";
par[5].visible=true;


par[6].x=650;
par[6].y=135;
par[6].name="Battery Voltage";
par[6].visible=true;
par[7].x=650;
par[7].y=155;
par[7].name="Inj Duty Cycle";
par[7].visible=true;
par[8].x=650;
par[8].y=175;
par[8].name="Ignition Advance";
par[8].visible=true;
par[9].x=650;
par[9].y=215;
par[9].name="AFR";
par[9].visible=true;
par[10].x=750;
par[10].y=215;
par[10].name="Boost";
par[10].visible=false;
par[11].x=650;
par[11].y=235;
par[11].name="Coolant Temp";
par[11].visible=true;
par[12].x=650;
par[12].y=255;
par[12].name="Air Temp";
par[12].visible=true;
par[13].x=650;
par[13].y=275;
par[13].name="RPM";
par[13].visible=true;
par[14].x=650;
par[14].y=295;
par[14].name="Battery Voltage";
par[14].visible=true;
par[15].x=650;
par[15].y=315;
par[15].name="OIL Temp";
par[15].visible=true;
par[16].x=650;
par[16].y=335;
par[16].name="OIL Pressure";
par[16].visible=true;

par[17].x=650;
par[17].y=355;
par[17].name="FUEL Pressure";
par[17].visible=true;

par[18].x=650;
par[18].y=375;
par[18].name="EGT1";
par[18].visible=true;

par[19].x=650;
par[19].y=395;
par[19].name="EGT2";
par[19].visible=true;

par[20].x=650;
par[20].y=415;
par[20].name="Device Temp";
par[20].visible=true;

par[21].x=650;
par[21].y=435;
par[21].name="Duty Cycle";
par[21].visible=true;

par[22].x=650;
par[22].y=455;
par[22].name="Time Low";
par[22].visible=true;

par[31].x=750;
par[31].y=35;
par[31].name="Throttle pos";
par[31].visible=true;

par[32].x=750;
par[32].y=55;
par[32].name="OIL press";
par[32].visible=true;

par[33].x=750;
par[33].y=75;
par[33].name="FUEL press";
par[33].visible=true;

par[34].x=750;
par[34].y=95;
par[34].name="OIL Temp";
par[34].visible=true;

par[35].x=750;
par[35].y=115;
par[35].name="Speed - kph";
par[35].visible=true;

par[36].x=750;
par[36].y=135;
par[36].name="Gear";
par[36].visible=true;

par[37].x=750;
par[37].y=155;
par[37].name="Inj - ms";
par[37].visible=true;

par[23].x=750;
par[23].y=215;
par[23].name="GPS KPH";
par[23].visible=true;

par[24].x=750;
par[24].y=235;
par[24].name="GPS MPH";
par[24].visible=true;

par[0].x=750;
par[0].y=455;
par[0].name="OFF";
par[0].visible=true;

par[38].x=750;
par[38].y=175;
par[38].name="Lambda";
par[38].visible=true;

par[10].x=750;
par[10].y=255;
par[10].name="Boost";
par[10].visible=true;


writtenok=0;
}



/**
 * Runs every frame. While no port is found it only calls findserial. Once connected it sends
 * polls, draws boxes, then draws texts, so the labels sit on top of the filled shapes.
 */
public void draw()   
{ 

// Fast poll, at most once per 600 ms. Write errors are ignored, and lastreq still advances so the
// next attempt waits another 600 ms.
if (serialfound==true && millis()>lastreq+600){
  try {
   myPort.write("s,"+"1"+","+"2"+","+"5"+"g");
 println("s,"+"1"+","+"2"+","+"5"+"g");
 }catch (Exception e){

   }
  lastreq=millis();
}

// Slow poll every 2000 ms with a different last field. Its timer is independent of the fast poll,
// so both may go out in the same frame.
if (serialfound==true && millis()>lastreq2+2000){
  try {
   myPort.write("s,"+"1"+","+"2"+","+"10"+"g"); 
 println("s,"+"1"+","+"2"+","+"10"+"g"); 
 }catch (Exception e){

   }
  lastreq2=millis();
}



if (serialfound==true){

background(255); 
fill(255); 




// Draws the button frames for the open prompt. Cases with no break fall through, so every listed
// target gets the same two 45-pixel boxes that mousePressed tests at (280,350) and (330,350).
if (textbox==true){
switch(textboxtarget){
  case 2:
  case 3:
  case 4:
  case 10:
  case 11:
  case 12:
  
  case 15:
  case 16:
  case 17:
  case 18:
  case 19:
  case 20:
  case 23:
  
    
    
  case 32:
  case 33:
  case 34:
  case 35:
  
  case 106: 
  
  case 210: 
  
      rect(280,350,45,30);
      rect(330,350,45,30);
      
      break;
      
      case 13 :
        rect(280,350,100,30);
        break;
        
         // Eleven 30-pixel rows starting at y=50; the row order must match the codes mousePressed
         // sends for target 200.
         case 200:
        rect(520,50,80,30);
        rect(520,80,80,30);
        rect(520,110,80,30);
        rect(520,140,80,30);
        rect(520,170,80,30);
        rect(520,200,80,30);
        rect(520,230,80,30);
        rect(520,260,80,30);
        rect(520,290,80,30);
        rect(520,320,80,30);
         rect(520,350,80,30);
        
        break;
        
        case 201:
        rect(520,50,80,30);
        rect(520,80,80,30);
        rect(520,110,80,30);
        rect(520,140,80,30);
        rect(520,170,80,30);
        rect(520,200,80,30);
    
        
        break;
        
        
        // The colour swatches share one case, and textboxtarget minus 300 (1 to 3) is used as the
        // prefix when a swatch is clicked.
        case 301:
        case 302:
        case 303:
        fill(250,0,0);
      rect(300,370,20,20);
      fill(250,250,0);
      rect(320,370,20,20);
      fill(0,250,0);
      rect(340,370,20,20);
      fill(0,0,250);
      rect(360,370,20,20);
      fill(230,230,230);
      rect(380,370,20,20);
      noFill();
      break;
      
    
  
  
  
  }

  }

// Fixed buttons: EXIT, SAVE, FW upgrade, Restore def, Custom CMD, then the two parameter columns.
// The ECU and CAN res buttons appear only when fwv or pcbtype allow them.
rect(20,430,100,30);
rect(20,380,100,30);
rect(150,430,100,30);
rect(280,430,100,30);
rect(150,380,100,30);
rect(650,35,100,160);
rect(750,35,100,160);
rect(650,218,100,255);
rect(750,218,100,255);
rect(20,80,60,30);
if (fwv!=0)rect(20,120,60,30);
if (pcbtype==2)rect(20,180,60,30);
rect(100,80,400,260);
//card 
fill(210,0,0);
ellipse(120, 112, 15, 15);
ellipse(480, 112, 15, 15);
if (pcbtype==2)ellipse(280, 95, 15, 15);
noFill();
ellipse(160, 105, 15, 15);
ellipse(200, 100, 15, 15);
ellipse(240, 97, 15, 15);
ellipse(280, 95, 15, 15);
ellipse(320, 95, 15, 15);
ellipse(360, 97, 15, 15);
ellipse(400, 100, 15, 15);
ellipse(440, 105, 15, 15);


// The seven dash slots. The same coordinates are used in the drag highlight, mousePressed (right
// click) and mouseReleased, keyed to con[1] to con[7] and slot numbers 1 to 7.
rect(110, 150, 60, 45);
rect(215, 130, 170, 70);
rect(430, 150, 60, 45);
rect(110, 220, 100, 45);
rect(390, 220, 100, 45);
rect(110, 280, 130, 45);
rect(360, 280, 130, 45);

// During a drag, any slot under the mouse is refilled in red. For example, with par[5] picked and
// the mouse at (140,170), the first slot turns red.
if (chosenpar!=100){
fill(250,0,0);  

if(overRect(110, 150, 60, 45) == true) {
rect(110, 150, 60, 45);
}

if(overRect(215, 130, 170, 70) == true) {
rect(215, 130, 170, 70);
}
if(overRect(430, 150, 60, 45) == true) {
rect(430, 150, 60, 45);
}
if(overRect(110, 220, 100, 45) == true) {
rect(110, 220, 100, 45);
}
if(overRect(390, 220, 100, 45) == true) {
rect(390, 220, 100, 45);
}
if(overRect(110, 280, 130, 45) == true) {
rect(110, 280, 130, 45);
}
if(overRect(360, 280, 130, 45) == true) {
rect(360, 280, 130, 45);
}


for(i=0;i<40;i++){
  if(par[i].visible==true)rect(par[chosenpar].x,par[chosenpar].y,par[chosenpar].w,par[chosenpar].h);

}

}

///////////////////TEXTS
fill(2); 
textAlign(CENTER);
// Labels for the open prompt's buttons. They must line up with the rectangles drawn above and the
// codes mousePressed sends.
if (textbox==true){
switch(textboxtarget){
  case 2:
  case 10:
  
  case 16:
  case 17:
      
  case 32:
  case 33:
    
      text("bar",300,370);
      text("psi",350,370);
  
      break;
      
      case 3:
      case 4:    
      case 11:
      case 12:   
     
      case 15:   
      case 18:   
      case 19:   
      case 20:   
      case 34:
      text("C",300,370);
      text("F",350,370);
      break;
      case 13:   
      text("RPM x2 4 6",330,370);
      break;
      
      case 23:
       case 35:
      text("KPH",300,370);
      text("MPH",350,370);
      break;
      
      case 106: 
      text("1Mbit",300,370);
      text("500k",350,370);
      break;
      
      case 200: 
      text("Autodetect",560,70);
      text("Megasquirt",560,100);
       text("Ecumaster",560,130);
       text("DTA",560,160);
       text("BMW CAN",560,190);
       text("AEM",560,220);
       text("OBD2",560,250);
       text("Emerald",560,280);
       text("Hondata",560,310);
       text("KMS (Maxxecu Link)",560,340);
       text("Syvecs",560,370);
      break;
      
       case 201: 
      text("Autodetect",560,70);
      text("Motec M1",560,100);
       text("ME CAN",560,130);
       text("MBE",560,160);
       text("Trijekt",560,190);
       text("Maxxecu Def",560,220);
      break;
      
      case 210:
      text("ON",300,370);
      text("OFF",350,370);
      break;
      
      
  }
}


 text("EXIT",70,450);
 text("SAVE",70,400);
  text("FW upgrade",200,450);
 text("Restore def",330,450);
 text("Custom CMD",200,400);
 // writtenok+2000 exceeds millis only within two seconds of the last 'd' reply.
 if (writtenok+2000>millis()) text("DONE",530,430);
 text("Right-click on a parameter to set warning level",530,460);
 text("DRAG A PARAMETER FROM THE RIGHT TO THE CHOSEN POSITION",300,20);
 text("DATA FROM ECU",750,30);
 text("v 1.8",50,60);
 text("CAN",50,100);
 if (fwv!=0)text("ECU",50,140);
 if (pcbtype==2)text("CAN res",50,200);
  text("DATA FROM DASH",750,212);


 







// Names are drawn for indexes 0 to 39 only, matching the pick loops in mousePressed.
for(i=0;i<40;i++){
  if(par[i].visible==true)text(par[i].name,par[i].x+50,par[i].y+15);

}



 // Slot names come from con, which indexes par. A value outside 0 to 40 throws, and the catch
 // skips the remaining names for that frame.
 if (imapos==true)try{

text(par[con[1]].name,140,180);
text(par[con[2]].name,300,180);
text(par[con[3]].name,460,180);
text(par[con[4]].name,160,250);
text(par[con[5]].name,440,250);
text(par[con[6]].name,180,310);
text(par[con[7]].name,430,310);

 }catch (Exception e){}
textAlign(LEFT);
// Builds the status line from the last checked 'v' reply. An ecutype or canspeed not listed adds
// nothing, so the line just skips that part.
String statusline="FW: ";
statusline=statusline+nf(fwv,0,0);
statusline=statusline+" ECU: ";
switch(ecutype){
  case 10:
  statusline=statusline+"Autodetect";
  break;
  case 11:
  statusline=statusline+"Megasquirt default";
  break;
  case 12:
  statusline=statusline+"Ecumaster";
  break;
  case 13:
  statusline=statusline+"DTA";
  break;
  case 14:
  statusline=statusline+"MS Broadcast";
  break;
  case 15:
  statusline=statusline+"BMW CAN";
  break;
  case 16:
  statusline=statusline+"AEM";
  break;
  case 17:
  statusline=statusline+"OBD2";
  break;
  
  case 18:
  statusline=statusline+"Emerald";
  break;
  
  case 19:
  statusline=statusline+"Hondata";
  break;
  
  case 20:
  statusline=statusline+"KMS (Maxxecu Link)";
  break;
  case 21:
  statusline=statusline+"Syvecs";
  break;
  
  case 31:
  statusline=statusline+"Motec M1";
  break;
  case 32:
  statusline=statusline+"ME can";
  break;
  case 33:
  statusline=statusline+"MBE";
  break;
  case 34:
  statusline=statusline+"Trijekt";
  break;
  case 35:
  statusline=statusline+"MaxxecuDef";
  break;


}

switch (canspeed){
  case 0:
  statusline=statusline+" CAN 1mbit";
  break;
  case 1:
  statusline=statusline+" CAN 500kbps";
  break;
  
}
statusline=statusline+"  Connected: ";
statusline=statusline+serialname;
statusline=statusline+' ';
statusline=statusline+nf(serbaud,0,0);

// Termination state is shown only for pcbtype 2; canres 2 reads OFF and any other value reads ON,
// matching the OFF button code 2 sent for target 210.
if(pcbtype==2){
  statusline=statusline+" CAN term res: ";
if (canres==2) statusline=statusline+"OFF";
else statusline=statusline+"ON";
}
text(statusline,20,40);




// Prompt line with the text typed so far. Targets that draw buttons but have no case here, such as
// 23 or 106, show only the buttons.
if (textbox==true){
switch(textboxtarget){
  case 2:
  case 10: 
  case 16:
  case 17:
  case 32:
  case 33:
    
    text("SET WARNING LEVEL in BAR:  "+input,260,400);
     break;
     
     case 3:
      case 4:     
      case 11:
      case 12:  
      
      
      case 15:  
      case 18:  
      case 19:  
      case 34:  
      text("SET WARNING LEVEL in deg C:  "+input,260,400);
     break;
     
     case 5:  
     case 13:  
     text("Shiftlight RPM: "+input,260,400);
     break;
     
     case 6:  
     case 14:  
      text("SET WARNING LEVEL in Volts  "+input,260,400);
     break;
     
     case 100:
     text("ENTER CUSTOM COMMAND:  "+input,260,400);
     break;
     
     case 101:
     text("ENTER RPM for 1st LED:  "+input,260,400);
     break;
     
     case 102:
     case 122:
     text("ENTER RPM for last LED:  "+input,260,400);
     break; 

      case 109:
     text("Press ENTER to REFLASH or ESC to cancel "+input,260,400);
     break;
     
     case 110:
     text("Press ENTER to RESTORE DEFAULTS or ESC to cancel "+input,260,400);
     break;
}
}


//end texts







delay(20);
}

else findserial();



}





//////////////////////////
public void enterkey(){
 // Commits the typed entry for the current target, then always closes the prompt and clears input.
 // It is reached from keyPressed on Enter and from the SAVE button.
 if (textbox==true){


switch(textboxtarget){
  case 1:
  case 2:
  case 6:
  case 10:
  case 14:
  case 16: 
  case 17:
  case 22:
  case 32:
  case 33:
    {
    // These targets take one decimal place: "1.5" becomes 15 and sends "l,2,15g" for target 2. Any
    // nonzero result is sent, negative included, but a value that parses to 0 sends nothing.
    int val=parseInt(parseFloat(input)*10);
    if (val!=0){
    println("l,"+textboxtarget+','+str(val)+'g');
    myPort.write("l,"+textboxtarget+','+str(val)+'g');
    }
    }
      
  
    break;
  
    case 13 :
     {
      // Whole number only, and it must be positive, e.g. "6500" sends "l,13,6500g".
      int val=parseInt(parseFloat(input));
     if (val>0){
       println("l,"+textboxtarget+','+str(val)+'g');
      myPort.write("l,"+textboxtarget+','+str(val)+'g');
    }
     }
    break;
    
    case 5:
    case 21:   
    
    case 3:
    case 4:
    case 11: 
    case 12: 
    case 15:
    case 18:
    case 19:
    case 20:
    case 34:
    {
    // Same "l" command unscaled; the fraction is dropped, so "90.7" sends 90.
    int val=parseInt(parseFloat(input));
    if (val>0){
    println("l,"+textboxtarget+','+str(val)+'g');
    myPort.write("l,"+textboxtarget+','+str(val)+'g');
    }
    }
    break;
    
    case 100:
    // Sent exactly as typed. When reached through Enter, input still ends with the Enter character
    // that keyPressed appended.
    println(input);
    myPort.write(input);
    break;
    
    case 101:
    {
    int val=parseInt(parseFloat(input));
    if (val>0){
     // 101 sets the RPM of the first LED in the second field of an "r" command; 102 and 122 use
     // the third field.
     println("r,"+0+","+str(val)+","+0+"g");
    myPort.write("r,"+0+","+str(val)+","+0+"g"); 
    }
    }
    break;
    
    case 102:
    {
    int val=parseInt(parseFloat(input));
    if (val>0){
     println("r,"+0+","+0+","+str(val)+'g');
    myPort.write("r,"+0+","+0+","+str(val)+'g'); 
    }
    }
    // This follow-up is sent even if the RPM was not positive; 122 sends the same command with 1
    // instead of 0.
    println("s,"+"1"+","+"7"+","+0+"g");
    myPort.write("s,"+"1"+","+"7"+","+0+"g");
    break;
    
    case 122:
    {
    int val=parseInt(parseFloat(input));
    if (val>0){
     println("r,"+0+","+0+","+str(val)+'g');
    myPort.write("r,"+0+","+0+","+str(val)+'g'); 
    }
    }
    println("s,"+"1"+","+"7"+","+1+"g");
    myPort.write("s,"+"1"+","+"7"+","+1+"g");
    break;
    
    
    case 109:
    // Runs flash.bat from the sketch folder through cmd start /w, passing the port name, sketch
    // path and fwv. The device is told first, the port is stopped before the batch runs, and the
    // sketch exits afterwards.
    String[] params = new String[8];
    params[0]="cmd";
    params[1]="/c";
    params[2]="start";
    params[3]="/w";
    params[4]=sketchPath("flash.bat");
    params[5]=serialname;
    params[6]=sketchPath("");
    params[7]=nf(fwv);
    println(params);
    myPort.write("s,"+"1"+","+"2"+","+"9"+"g");    
    delay(100);
    myPort.stop();
    delay(300);
    exec(params);
    exit();
    break;
    
    case 110:
   
    // Clears imapos so slot names stay hidden until the next checked 'p' reply.
    myPort.write("s,"+"1"+","+"2"+","+"4"+"g");    
    imapos=false;
    break;
  
  }
textbox=false;
input="";
dotted=false;
}
}




public void keyPressed(){
if (textbox==true){
// The key is appended before it is checked, so both backspace and Enter characters land in input
// first. Backspace removes two characters for that reason. Coded keys such as Shift have no character.
if (key != CODED) input=input+parseChar(key);
// Because the key is appended before this test, input already holds the Enter character when
// enterkey runs.
if (key == BACKSPACE){

if (input.length() > 0) {
// drop the backspace itself and the character before it, if any
input=input.substring(0, max(0, input.length()-2));
  println(input);
}


}else if ((key == '\r') || (key == '\n'))enterkey();
else if (key == ESC){
// ESC cancels the open entry; clearing key keeps Processing from ending the sketch.
key=0;
textbox=false;
input="";
dotted=false;
}

}
}



/**
 * True when the mouse is strictly within diameter/2 pixels of (x, y). With integer division, 15
 * gives 7, so a click 7 pixels away misses.
 */
public boolean overCircle(int x, int y, int diameter) {
float disX = x - mouseX;
float disY = y - mouseY;
if(sqrt(sq(disX) + sq(disY)) < diameter/2 ) {
return true;
} else {
return false;
}
}



/**
 * Edges are inclusive: (20, 380, 100, 30) accepts x from 20 to 120 and y from 380 to 410.
 */
public boolean overRect(int x, int y, int width, int height) {
if (mouseX >= x && mouseX <= x+width && 
mouseY >= y && mouseY <= y+height) {
return true;
} else {
return false;
}
}


//////////////////////////////////////////////////SEND COMMANDS ON CLICK
public void mousePressed()            
{
// Every test is a separate if, so one click can trigger several actions when areas overlap. The
// pick loop runs last and keeps the highest matching index.
if (mouseButton==LEFT){
if(overRect(280, 430, 100, 30) == true) {
  textbox=true;
  textboxtarget=110;
}
// SAVE first commits any open textbox entry, then sends the save command 100 ms later. A reflash or
// restore prompt is not committed: it waits for ENTER or ESC.
if(overRect(20, 380, 100, 30) == true) {
    // A pending reflash or restore prompt is left open so it still needs ENTER or ESC.
    if ((textboxtarget!=109) && (textboxtarget!=110)) enterkey();
    delay(100);
  myPort.write("s,"+"1"+","+"2"+","+"3"+"g");
}

if(overRect(150, 380, 100, 30) == true) {
    textbox=true;
    textboxtarget=100;
}




// Stops the port and writes every logged unrecognised line to CanData.txt before exiting; any
// exception skips the rest, including the exit.
if(overRect(20, 430, 100, 30) == true) {
try{
   
  
  myPort.stop(); 
   saveStrings("CanData.txt",log.array());
  exit();
}catch (Exception e){

   }
}

if(overRect(20, 80, 60, 30) == true) {
    textboxtarget=106;
  textbox=true;
}

// The ECU list opens only for firmware 11 (list 200) or 12 (list 201), though the button is drawn
// for any nonzero fwv.
if((fwv==11) || (fwv==12)){
if(overRect(20, 120, 60, 30) == true) {
    textbox=true;
    if (fwv==11) textboxtarget=200;else if (fwv==12) textboxtarget=201;
    
}
}

if((pcbtype==2)){
if(overRect(20, 180, 60, 30) == true) {
    textbox=true;
    textboxtarget=210;
}
}

// Two 10-pixel hotspots with no drawn box or label, each sending a fixed command.
if(overRect(775, 20, 10, 10) == true) {
 println("s,"+"1"+","+"2"+","+"2"+"g");
    myPort.write("s,"+"1"+","+"2"+","+"2"+"g");
}

if(overRect(720, 20, 10, 10) == true) {
 println("s,"+"1"+","+"2"+","+"8"+"g");
    myPort.write("s,"+"1"+","+"2"+","+"8"+"g");
}




// Handles clicks on the open prompt's buttons, so the case lists here must match the frames drawn
// in draw.
if (textbox==true){


switch(textboxtarget)
{
  
  
  case 2:
  case 10: 
  case 16:  
  case 17:
  case 32:
  case 33:
    
      // Pressure-type targets: bar sends code 1 and psi code 4, e.g. target 16 with psi sends
      // "t,16,4,0g".
      if(overRect(280, 350, 45, 30) == true) {
        
      myPort.write("t,"+str(textboxtarget)+",1,0g");

 }


      if(overRect(330, 350, 45, 30) == true) {
      
      myPort.write("t,"+str(textboxtarget)+",4,0g");
     
    }
      
  
    break;
  
  
      
      case 3:
      case 4:     
      case 11:  
      case 12: 
      case 15:  
      case 18:  
      case 19:  
      case 20:  
      case 34:
      
      // Temperature targets: C sends code 2 and F code 3.
      if(overRect(280, 350, 45, 30) == true) {
        
      myPort.write("t,"+str(textboxtarget)+",2,0g");

 }


      if(overRect(330, 350, 45, 30) == true) {
      
      myPort.write("t,"+str(textboxtarget)+",3,0g");
     
    }
     break;
     
     // Each click advances rpmcount; after 9 it wraps to 1, so the tenth click sends "r,1,0,0g"
     // again.
     case 13:
     if(overRect(280, 350, 100, 30) == true) {
     rpmcount++;
     if (rpmcount>9){
       rpmcount=1;  
     }
       println("r,"+str(rpmcount)+",0,0g");
    myPort.write("r,"+str(rpmcount)+",0,0g");
 }
     break;
      
     
      case 23:
      case 35:
      
      // Speed targets: KPH sends code 2 and MPH code 5.
      if(overRect(280, 350, 45, 30) == true) {
        
      myPort.write("t,"+str(textboxtarget)+",2,0g");

 }


      if(overRect(330, 350, 45, 30) == true) {
      
      myPort.write("t,"+str(textboxtarget)+",5,0g");
     
    }
      break; 
      
      
      // 1Mbit sends 0 and 500k sends 1, the same values the status line reads back from canspeed.
      // ecufound is cleared until the next checked 'v' reply.
      case 106: 
      if(overRect(280, 350, 45, 30) == true) {
        println("s,"+"1"+","+"3"+","+"0g");
      myPort.write("s,"+"1"+","+"3"+","+"0g");
      textbox=false;
      ecufound=false;

 }


      if(overRect(330, 350, 45, 30) == true) {
        myPort.write("s,"+"1"+","+"3"+","+"1g");
        println("s,"+"1"+","+"3"+","+"1g");
      textbox=false;
      ecufound=false;
    }
      
      break;
      
      case 200: 
      // Row order maps to ECU codes 10, 11, 12, 13, 15, 16 through 21, the same codes the status
      // line names. Code 14 has no row here.
      if(overRect(520, 50, 80, 30) == true) {
        println("s,"+"1"+","+"4"+","+"10g");
      myPort.write("s,"+"1"+","+"4"+","+"10g");
      textbox=false;
      ecufound=false;

 }


      if(overRect(520, 80, 80, 30) == true) {
        println("s,"+"1"+","+"4"+","+"11g");
        myPort.write("s,"+"1"+","+"4"+","+"11g");
      textbox=false;
      ecufound=false;
    }
    
     if(overRect(520, 110, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"12g");
        println("s,"+"1"+","+"4"+","+"12g");
      textbox=false;
      ecufound=false;
    }
    
     if(overRect(520, 140, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"13g");
        println("s,"+"1"+","+"4"+","+"13g");
      textbox=false;
      ecufound=false;
    }
    
     if(overRect(520, 170, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"15g");
        println("s,"+"1"+","+"4"+","+"15g");
      textbox=false;
      ecufound=false;
    }
    
    if(overRect(520, 200, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"16g");
        println("s,"+"1"+","+"4"+","+"16g");
      textbox=false;
      ecufound=false;
    }
    if(overRect(520, 230, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"17g");
        println("s,"+"1"+","+"4"+","+"17g");
      textbox=false;
      ecufound=false;
    }
    
     if(overRect(520, 260, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"18g");
        println("s,"+"1"+","+"4"+","+"18g");
      textbox=false;
      ecufound=false;
    }
     if(overRect(520, 290, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"19g");
        println("s,"+"1"+","+"4"+","+"19g");
      textbox=false;
      ecufound=false;
    }
    if(overRect(520, 320, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"20g");
        println("s,"+"1"+","+"4"+","+"20g");
      textbox=false;
      ecufound=false;
    }
    if(overRect(520, 350, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"21g");
        println("s,"+"1"+","+"4"+","+"21g");
      textbox=false;
      ecufound=false;
    }
      
      break;
      
      // Second list: Autodetect 10, then codes 31 to 35 for the five rows below it.
      case 201: 
      if(overRect(520, 50, 80, 30) == true) {
        println("s,"+"1"+","+"4"+","+"10g");
      myPort.write("s,"+"1"+","+"4"+","+"10g");
      textbox=false;
      ecufound=false;

 }


      if(overRect(520, 80, 80, 30) == true) {
        println("s,"+"1"+","+"4"+","+"31g");
        myPort.write("s,"+"1"+","+"4"+","+"31g");
      textbox=false;
      ecufound=false;
    }
    
     if(overRect(520, 110, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"32g");
        println("s,"+"1"+","+"4"+","+"32g");
      textbox=false;
      ecufound=false;
    }
    
     if(overRect(520, 140, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"33g");
        println("s,"+"1"+","+"4"+","+"33g");
      textbox=false;
      ecufound=false;
    }
    
     if(overRect(520, 170, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"34g");
        println("s,"+"1"+","+"4"+","+"34g");
      textbox=false;
      ecufound=false;
    }
    
    if(overRect(520, 200, 80, 30) == true) {
        myPort.write("s,"+"1"+","+"4"+","+"35g");
        println("s,"+"1"+","+"4"+","+"35g");
      textbox=false;
      ecufound=false;
    }
    
      break;
      
      
      // ON sends 1 and OFF sends 2; the prompt closes and the status line follows the next 'v'
      // reply's canres.
      case 210:
      if(overRect(280, 350, 45, 30) == true) {
        println("s,"+"1"+","+"5"+","+"1g");
      myPort.write("s,"+"1"+","+"5"+","+"1g");
      textbox=false;
     
 }


      if(overRect(330, 350, 45, 30) == true) {
        myPort.write("s,"+"1"+","+"5"+","+"2g");
        println("s,"+"1"+","+"5"+","+"2g");
      textbox=false;
   
    }
    break;
    
    case 301:
    case 302:
    case 303:
    
    
       
      // Command prefix 1 to 3 comes from the target, e.g. target 302 with the red swatch sends
      // "2,200,0,0g".
      if(overRect(300, 370, 20, 20) == true) {
      myPort.write(str(textboxtarget-300)+",200,0,0g");
      println(str(textboxtarget-300)+",200,0,0g");
      textbox=false;
     
 }


      if(overRect(320, 370, 20, 20) == true) {
      myPort.write(str(textboxtarget-300)+",200,200,0g");
      println(str(textboxtarget-300)+",200,200,0g");
      textbox=false;
    }
    
        if(overRect(340, 370, 20, 20) == true) {
      myPort.write(str(textboxtarget-300)+",0,200,0g");
      println(str(textboxtarget-300)+",0,200,0g");
      textbox=false;
    }
    
        if(overRect(360, 370, 20, 20) == true) {
      myPort.write(str(textboxtarget-300)+",0,0,200g");
      println(str(textboxtarget-300)+",0,0,200g");
      textbox=false;
    }
    
        if(overRect(380, 370, 20, 20) == true) {
      myPort.write(str(textboxtarget-300)+",200,200,200g");
      println(str(textboxtarget-300)+",200,200,200g");
      textbox=false;
    }
   
 }


      
    
  
  
  

 
  
 } 





//shiftlight enable
if(overCircle(120, 112, 15) == true) {
  textbox=true;
  textboxtarget=101;  
}

if(overCircle(480, 112, 15) == true) {
  textbox=true;
  textboxtarget=102;  
}

if(pcbtype==2){
if(overCircle(280, 95, 15) == true) {
  textbox=true;
  textboxtarget=122;  
}
}

if(pcbtype==2){
if(overCircle(160, 105, 15) == true) {
  textbox=true;
  textboxtarget=301;  
}
}

if(pcbtype==2){
if(overCircle(200, 100, 15) == true) {
  textbox=true;
  textboxtarget=302;  
}
}


if(pcbtype==2){
if(overCircle(240, 97, 15) == true) {
  textbox=true;
  textboxtarget=303;  
}
}

// Opens the reflash prompt; nothing is sent until enterkey handles target 109.
if(overRect(150, 430, 100, 30) == true) {
  textbox=true;
  textboxtarget=109;
}

//PICK PARAMETER TO DRAG
  for(i=0; i<40;i++) {
  
    // Only starts a drag; mouseReleased sends it. If released outside every slot, chosenpar stays
    // set.
    if (par[i].visible==true && overRect(par[i].x, par[i].y, par[i].w, par[i].h) == true) {
      chosenpar=i;
     
     }
    
   } 

}


//////////////////////////////////////////////////RIGHT CLICK
if (mouseButton==RIGHT){
//shiftlight enable


if(overCircle(120, 112, 15) == true) {
  textbox=true;
  textboxtarget=101;  
}

if(overCircle(480, 112, 15) == true) {
  textbox=true;
  textboxtarget=102;  
}

if(pcbtype==2){
if(overCircle(280, 95, 15) == true) {
  textbox=true;

  textboxtarget=122;  
}
}
if(pcbtype==2){
if(overCircle(160, 105, 15) == true) {
  textbox=true;
  textboxtarget=301;  
}
}

if(pcbtype==2){
if(overCircle(200, 100, 15) == true) {
  textbox=true;
  textboxtarget=302;  
}
}


if(pcbtype==2){
if(overCircle(240, 97, 15) == true) {
  textbox=true;
  textboxtarget=303;  
}
}

//WARNING LEVEL FOR A PARAMETER

for(i=0; i<40;i++) {

  // The parameter index itself becomes the warning-level target, so enterkey sends
  // "l,<index>,<value>g".
  if (par[i].visible==true && overRect(par[i].x, par[i].y, par[i].w, par[i].h) == true) {
    textbox=true;
      textboxtarget=i;

     }

   } 
   
   // A right click on a filled slot targets the parameter shown there, e.g. con[3]=5 opens the
   // prompt for parameter 5.
   if (imapos==true){
   if(overRect(110, 150, 60, 45) == true) {
  textbox=true;
    textboxtarget=con[1];
}

if(overRect(215, 130, 170, 70) == true) {
  textbox=true;
    textboxtarget=con[2];
}
if(overRect(430, 150, 60, 45) == true) {
  textbox=true;
    textboxtarget=con[3];
}
if(overRect(110, 220, 100, 45) == true) {
  textbox=true;
    textboxtarget=con[4];
}
if(overRect(390, 220, 100, 45) == true) {
  textbox=true;
    textboxtarget=con[5];
}
if(overRect(110, 280, 130, 45) == true) {
  textbox=true;
    textboxtarget=con[6];
}
if(overRect(360, 280, 130, 45) == true) {
  textbox=true;
    textboxtarget=con[7];
}
}
}
}

/**
 * Drops a dragged parameter into the slot under the mouse as "p,<slot>,<index>g". It resets
 * chosenpar and hides slot names until the device confirms with a new 'p' reply.
 */
public void mouseReleased()
{
if(chosenpar!=100){
if(overRect(110, 150, 60, 45) == true) {
    println("p,1,"+chosenpar+"g");
 myPort.write("p,1,"+chosenpar+"g");
  chosenpar=100;
  imapos=false;
}

if(overRect(215, 130, 170, 70) == true) {
    println("p,2,"+chosenpar+"g");
 myPort.write("p,2,"+chosenpar+"g");
  chosenpar=100;
  imapos=false;
}
if(overRect(430, 150, 60, 45) == true) {
    println("p,3,"+chosenpar+"g");
 myPort.write("p,3,"+chosenpar+"g");
  chosenpar=100;
  imapos=false;
}
if(overRect(110, 220, 100, 45) == true) {
    println("p,4,"+chosenpar+"g");
 myPort.write("p,4,"+chosenpar+"g");
  chosenpar=100;
  imapos=false;
}
if(overRect(390, 220, 100, 45) == true) {
    println("p,5,"+chosenpar+"g");
 myPort.write("p,5,"+chosenpar+"g");
  chosenpar=100;
  imapos=false;
}
if(overRect(110, 280, 130, 45) == true) {
    println("p,6,"+chosenpar+"g");
 myPort.write("p,6,"+chosenpar+"g");
  chosenpar=100;
  imapos=false;
}
if(overRect(360, 280, 130, 45) == true) {
    println("p,7,"+chosenpar+"g");
 myPort.write("p,7,"+chosenpar+"g");
  chosenpar=100;
  imapos=false;
}
}
}


/**
 * Called per linefeed-terminated line because of bufferUntil(lf). Any parse error, short line or
 * empty string is swallowed and the line is dropped.
 */
public void serialEvent( Serial myPort ){
 try{
  String[] fields ;
  int temp[]=new int[11];
  
  String myString = myPort.readString();
  
  
  if ( myString != null ) {
  
    // Leading 'A' characters are stripped next, then the first character selects the reply type.
    myString = trim(myString);
    
      while (myString.charAt(0)=='A')myString=myString.substring(1);
    switch(myString.charAt(0)){
       case 'd':
          writtenok=millis();
    break;
    
    
    case 'p':
    
    // conn is set before the checksum, so even a reply that fails it ends findserial's probe.
    conn=true;
    
    fields =split(myString,',');
    for (int h=1;h<9;h++){
      
      temp[h]=Integer.parseInt(fields[h]);
    
    } 
    // Fields 1 to 7 must sum to field 8: "p,1,2,3,4,5,6,55,76" passes. 55 is only reduced to 5
    // after the check, so con[7]=5.
    int sum1=0;
    for (int h=1;h<8;h++){
      
      sum1=sum1+temp[h];
    
    } 
    if (sum1==temp[8]){
for (int h=1;h<8;h++){
      if (temp[h]>50)temp[h]=temp[h]-50 ;
      
      con[h]=temp[h];
    
    } 
     imapos=true;
   }
    break;

    case 'v':
    conn=true;
   
    fields =split(myString,',');
    for (int h=1;h<9;h++){
      
      temp[h]=Integer.parseInt(fields[h]);
    
    } 
    int sum=0;
    for (int h=1;h<8;h++){
      
      sum=sum+temp[h];
    
    }  
    // Same checksum. "v,0,12,11,2,2,0,0,27" sums to 27 and sets canspeed 0, ecutype 12, fwv 11,
    // canres 2 and pcbtype 2.
    if (sum==temp[8]){
    canspeed=temp[1];
    ecutype=temp[2];
    fwv=temp[3];
    canres=temp[4];
    pcbtype=temp[5];
    
    ecufound=true;
    }
    break;
   
     // Any other line is kept in log, which EXIT saves to CanData.txt.
     default: 
   log.append(myString);
     
   println(myString);
  
  }
  }
}catch (Exception e){
  
}
 


}


/**
 * Probes each port in turn, up to 1300 ms at each of 19200, 57600 and 115200 baud, sending the
 * poll about every 500 ms. It waits for serialEvent to set conn. On success the port stays open
 * and the remaining ports are skipped.
 */
public void findserial(){

int i=0;
for (i  =0; i < Serial.list().length; i++) {
if (serialfound==false){
delay(10);

try {
  // Each failed baud attempt stops the port before reopening at the next rate; an exception
  // abandons this port and moves to the next.
  myPort = new Serial(this, Serial.list()[i], 19200);
  myPort.bufferUntil(lf);
  delay(10);
  
  print(Serial.list()[i]);
      println(" 19200");
      
     long deadline=millis()+1300;
    
    while (millis()<deadline){ 
    myPort.write("s,"+"1"+","+"2"+","+"5"+"g");
   println("s,"+"1"+","+"2"+","+"5"+"g");
   delay(500);
    if (conn==true){
    serialfound=true;
   serialname= Serial.list()[i];
   serbaud=19200;
   myPort.bufferUntil(lf);
   break;
    
    }
    }
    
    if (serialfound==false){
       
    myPort.stop();
    delay(10);
myPort = new Serial(this, Serial.list()[i], 57600);
      myPort.bufferUntil(lf);
      delay(10);
  myPort.write("s,"+"1"+","+"2"+","+"5"+"g");
   print(Serial.list()[i]);
      println(" 57600");
      
      
      
      deadline=millis()+1300;
   while (millis()<deadline){
     
     
     delay(500);
    myPort.write("s,"+"1"+","+"2"+","+"5"+"g");
    println("s,"+"1"+","+"2"+","+"5"+"g");
    if (conn==true){
    serialfound=true;
   serialname= Serial.list()[i];
   serbaud=57600;
   myPort.bufferUntil(lf);
   break;
    
    }
    }
    
     if (serialfound==false){
    myPort.stop();
    
     delay(10);
    myPort = new Serial(this, Serial.list()[i], 115200);
      myPort.bufferUntil(lf);
        delay(10);
      myPort.write("s,"+"1"+","+"2"+","+"5"+"g");
      
      print(Serial.list()[i]);
      println(" 115200");
      
      
      deadline=millis()+1300;
   while (millis()<deadline){
     
     delay(500);
     myPort.write("s,"+"1"+","+"2"+","+"5"+"g");
     println("s,"+"1"+","+"2"+","+"5"+"g");
    if (conn==true){
    serialfound=true;
   serialname= Serial.list()[i];
   serbaud=115200;
   myPort.bufferUntil(lf);
   break;
    
    }
    }
 
if (serialfound==false){
myPort.stop();
}
}
}

}catch (Exception e) {}


}
}


// After the loop, i equals the number of listed ports, so 0 means no port exists at all.
if (i>0){
  if(serialfound==false){
background(255); 
fill(2); 
text("Searching for DASH2 on all COM ports... Try resetting device",300,200);
  }
  }

  else  {
    background(255); 
fill(2); 
text("NO COM PORT FOUND",350,200);
    }
}


@Override
public void settings() {  size(870, 480); }

static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "DASH2_1_8" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
