/*
 * Paints a launcher home screen on a fixed 1200×760 design canvas that is stretched to the panel's
 * size: a hero banner with play, settings and server status, three build cards, a news panel and
 * an appearance panel. Every paint first clears `clickable` and then re-registers each clickable
 * rectangle in design coordinates as it draws. The mouse listeners scale pixel positions back into
 * design space to find the `Hit` under the pointer. Clicks, F5 and every action hand work to
 * `App`, which also supplies all displayed data, so hit testing only reflects what the most recent
 * paint drew.
 */
package piv.launcher;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public final class CinematicDashboard extends JPanel {
    /**
     * Design-space size; all drawing and every registered rectangle use these units, and
     * `paintComponent` and `hit` convert between them and real pixels.
     */
    static final int REFW = 1200, REFH = 760;
    private static final Color WHITE=new Color(250,247,254), MUTED=new Color(194,184,204), PINK=new Color(249,76,141), PINKSOFT=new Color(255,152,192), GREEN=new Color(104,237,180);
    /**
     * The four images are loaded once in the constructor and may be null; `imgCover` then draws
     * nothing, leaving the gradient overlays on the plain background.
     */
    private final App app; private final BufferedImage hero, main, tech, alt;
    /**
     * `clickable` holds the targets registered during the last paint; `hover` is the target last
     * found under the mouse, or null.
     */
    private final List<Hit> clickable = new ArrayList<>(); private Hit hover;
    /**
     * `rect` is in design coordinates; `id` is what `isHover` compares, so a highlight still
     * matches after the list is rebuilt with new records.
     */
    private record Hit(Rectangle rect, Runnable action, String id) {}
    public CinematicDashboard(App app) { this.app = app; hero = img("/piv-world-cinematic.jpg"); main=img("/build-main.jpg"); tech=img("/build-tech.jpg"); alt=img("/build-alt.jpg"); setOpaque(true); setBackground(new Color(15,12,24)); setFocusable(true);
        // Cursor and repaint only change when the target under the mouse differs from the stored
        // one.
        addMouseMotionListener(new MouseMotionAdapter(){ public void mouseMoved(MouseEvent e){ Hit h=hit(e.getX(),e.getY()); if(h!=hover){hover=h; setCursor(h==null?Cursor.getDefaultCursor():Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); repaint();}}});
        // Only left clicks run an action, and only if the point lies inside a rectangle from the
        // last paint; leaving the panel clears the hover highlight.
        addMouseListener(new MouseAdapter(){ public void mouseClicked(MouseEvent e){ if(SwingUtilities.isLeftMouseButton(e)){Hit h=hit(e.getX(),e.getY()); if(h!=null)h.action.run();}} public void mouseExited(MouseEvent e){hover=null;setCursor(Cursor.getDefaultCursor());repaint();}});
        // F5 в любой момент обновляет каталог сборок.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5,0),"piv-refresh");
        // The action name "piv-refresh" links this entry to the input-map binding above.
        getActionMap().put("piv-refresh", new AbstractAction(){ public void actionPerformed(ActionEvent e){app.refreshBuildCatalog();}});
    }
    /**
     * Returns null when the resource is absent or reading fails, so a missing picture never stops
     * construction.
     */
    private BufferedImage img(String p){ try(InputStream in=getClass().getResourceAsStream(p)){return in==null?null:ImageIO.read(in);}catch(IOException e){return null;} }
    /**
     * Scales pixels into design units, e.g. a 600×380 panel maps a click at (300,190) to
     * (600,380); `Math.max(1, …)` avoids dividing by zero on an unsized panel. The search runs
     * backwards so a rectangle registered later, which is drawn on top, wins when regions overlap.
     */
    private Hit hit(int sx,int sy){ int x=(int)Math.round(sx*(double)REFW/Math.max(1,getWidth())); int y=(int)Math.round(sy*(double)REFH/Math.max(1,getHeight())); for(int i=clickable.size()-1;i>=0;i--){Hit h=clickable.get(i); if(h.rect.contains(x,y))return h;} return null; }
    private void reg(int x,int y,int w,int h,String id,Runnable r){clickable.add(new Hit(new Rectangle(x,y,w,h),r,id));}
    /**
     * `fit` measures with the font currently set on `g`, which is why callers call `setFont`
     * before it; it drops characters until the text plus "…" fits, but never below one character,
     * and turns null into an empty string.
     */
    private boolean isHover(String id){return hover!=null && hover.id.equals(id);} private Font f(int s,int st){return new Font("Segoe UI",st,s);} private void t(Graphics2D g,String s,int x,int y,int size,int style,Color c){g.setFont(f(size,style));g.setColor(c);g.drawString(s,x,y);} private String fit(Graphics2D g,String s,int w){ if(s==null)return""; FontMetrics fm=g.getFontMetrics(); if(fm.stringWidth(s)<=w)return s; while(s.length()>1&&fm.stringWidth(s+"…")>w)s=s.substring(0,s.length()-1); return s+"…"; }
    /**
     * Diagonal dark translucent fill with a thin pink border; the shared look of the status, news
     * and appearance panels.
     */
    private static Color c(int r,int g,int b,int a){return new Color(r,g,b,a);} private void glass(Graphics2D g,int x,int y,int w,int h,int r){ g.setPaint(new GradientPaint(x,y,c(46,29,55,231),x+w,y+h,c(20,18,32,237))); g.fillRoundRect(x,y,w,h,r,r); g.setColor(c(224,158,205,61)); g.setStroke(new BasicStroke(1.2f)); g.drawRoundRect(x,y,w,h,r,r);}    
    /**
     * Scales by the larger ratio so the image covers the whole box, centred and clipped to the
     * rounded shape. E.g. a 1000×500 image in a 353×163 box gives s=max(0.353,0.326)=0.353, so it
     * is drawn at 353×176 with y shifted by −6. The clip is set on a copy so it does not affect
     * later drawing.
     */
    private void imgCover(Graphics2D g,BufferedImage im,int x,int y,int w,int h,int r){ if(im==null)return; Graphics2D gg=(Graphics2D)g.create(); gg.setClip(new RoundRectangle2D.Float(x,y,w,h,r,r)); double s=Math.max(w/(double)im.getWidth(),h/(double)im.getHeight()); int dw=(int)(im.getWidth()*s), dh=(int)(im.getHeight()*s); gg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR); gg.drawImage(im,x+(w-dw)/2,y+(h-dh)/2,dw,dh,null); gg.dispose(); }
    private void icon(Graphics2D g,String k,int x,int y,int s,Color clr){ new PivIcons(k,s,clr).paintIcon(this,g,x,y); }
    /**
     * Corner arcs equal to the height give fully rounded ends; with w==h the result is a circle.
     */
    private void pill(Graphics2D g,int x,int y,int w,int h,Color fill,Color border){g.setColor(fill);g.fillRoundRect(x,y,w,h,h,h);g.setColor(border);g.setStroke(new BasicStroke(1.1f));g.drawRoundRect(x,y,w,h,h,h);}   
    /**
     * A card is selected when its build id equals `app.currentBuildId()`. A null build draws a
     * placeholder and registers no target, so the hover overlay is also guarded by `b!=null`.
     * Clicking a real card calls `chooseBuild(b,true)`.
     */
    private void titleCard(Graphics2D g,int x,int y,int w,int h,BufferedImage im,BuildCatalog.Build b,int i){ boolean sel=b!=null&&b.id().equals(app.currentBuildId()); boolean empty=b==null; String id="build"+i; imgCover(g,im,x,y,w,h,19); g.setPaint(new GradientPaint(x,y,c(14,8,27,24),x,y+h,c(10,7,19,245))); g.fillRoundRect(x,y,w,h,19,19); g.setColor(sel?PINK:c(255,210,237,55)); g.setStroke(new BasicStroke(sel?2.4f:1.1f)); g.drawRoundRect(x,y,w,h,19,19); if(sel){g.setColor(c(244,62,132,80)); g.setStroke(new BasicStroke(4.5f)); g.drawRoundRect(x+2,y+2,w-4,h-4,19,19);} if(empty){ icon(g,"box",x+19,y+45,23,c(230,183,220,160)); t(g,"СКОРО НОВЫЕ МИРЫ",x+20,y+95,17,Font.BOLD,WHITE); t(g,"Новая сборка появится здесь",x+20,y+125,12,Font.PLAIN,MUTED);} else { if(sel){pill(g,x+w-50,y+15,30,30,PINK,c(255,203,226,100));icon(g,"check",x+w-45,y+20,20,WHITE);} g.setFont(f(21,Font.BOLD)); t(g,fit(g,b.name(),w-44),x+20,y+95,21,Font.BOLD,WHITE); t(g,b.minecraft()+" · Forge "+b.forge(),x+20,y+123,12,Font.PLAIN,c(228,227,236,245)); g.setFont(f(12,Font.PLAIN)); t(g,b.files().size()+" файлов",x+w-93,y+123,12,Font.PLAIN,WHITE); reg(x,y,w,h,id,()->app.chooseBuild(b,true)); } if(isHover(id)&&b!=null){g.setColor(c(255,255,255,35));g.fillRoundRect(x+2,y+2,w-4,h-4,19,19);}}  
    private void profileSkin(Graphics2D g,int x,int y){
        // The skin file is re-read on every paint; any failure leaves `s` null and falls through
        // to the placeholder.
        BufferedImage s=null;try{s=ImageIO.read(app.skinPath().toFile());}catch(Exception ignored){}
        // Null or smaller than 64×64 draws a plain gradient silhouette with a shadow instead of
        // the skin.
        if(s==null||s.getWidth()<64||s.getHeight()<64){ g.setColor(c(249,88,152,70));g.fillOval(x-30,y+80,100,14); g.setPaint(new GradientPaint(x,y,c(246,170,205,255),x,y+85,c(135,72,118,255))); g.fillRoundRect(x-4,y+2,43,43,10,10); g.fillRoundRect(x,y+50,35,43,7,7); return; }
        // Превью скина спереди: голова, тело, руки, ноги и верхний слой головы; увеличивается без сглаживания.
        BufferedImage icon=new BufferedImage(20,32,BufferedImage.TYPE_INT_ARGB);Graphics2D ig=icon.createGraphics();int sc=s.getWidth()/64;
        // `sc` scales the 64-unit source layout to larger skins, e.g. a 128-wide skin gives sc=2,
        // so the head region 8..16 is read from 16..32. The head overlay is drawn last over the
        // head. `drawPart` skips any region that lies outside the image, such as the lower rows on
        // a skin only 32 pixels tall.
        drawPart(ig,s,6,0,8,8,8,8,sc); drawPart(ig,s,6,8,8,12,20,20,sc); drawPart(ig,s,2,8,4,12,44,20,sc); drawPart(ig,s,14,8,4,12,36,52,sc); drawPart(ig,s,6,20,4,12,4,20,sc); drawPart(ig,s,10,20,4,12,20,52,sc); drawPart(ig,s,6,0,8,8,40,8,sc); ig.dispose();
        // Interpolation is switched back to bilinear after drawing, because `g` is shared with the
        // rest of the paint.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR); g.setColor(c(247,86,150,130)); g.fillOval(x-21,y+109,100,12); g.drawImage(icon,x,y,65,116,null); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR); }
    /**
     * Skips the part when its scaled source rectangle would run past the image edge, instead of
     * reading outside it.
     */
    private static void drawPart(Graphics2D g,BufferedImage s,int dx,int dy,int w,int h,int sx,int sy,int sc){ if((sx+w)*sc>s.getWidth()||(sy+h)*sc>s.getHeight())return; g.drawImage(s,dx,dy,dx+w,dy+h,sx*sc,sy*sc,(sx+w)*sc,(sy+h)*sc,null); }
    /**
     * The scale maps design units to pixels, and it is applied to a copy that is disposed, so it
     * does not leak to other painting. `clickable` is cleared before the draw methods run, because
     * they re-register every target.
     */
    @Override protected void paintComponent(Graphics gr){ super.paintComponent(gr); Graphics2D g=(Graphics2D)gr.create(); try{ g.scale(getWidth()/(double)REFW,getHeight()/(double)REFH); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON); clickable.clear(); g.setColor(new Color(15,12,24)); g.fillRect(0,0,REFW,REFH); drawHero(g); drawBuilds(g); drawBottom(g);} finally {g.dispose();} }
    /**
     * The horizontal gradient is darkest on the left, where the text sits, and fades toward the
     * right; the vertical gradient blends the picture's bottom edge into the page background.
     */
    private void drawHero(Graphics2D g){ imgCover(g,hero,0,0,REFW,349,0); g.setPaint(new LinearGradientPaint(0,0,850,0,new float[]{0f,.48f,1f},new Color[]{c(12,10,23,235),c(19,12,28,174),c(19,12,28,15)})); g.fillRect(0,0,REFW,350); g.setPaint(new GradientPaint(0,255,c(16,12,25,0),0,350,c(16,12,25,255))); g.fillRect(0,0,REFW,355);
      // With no current build, fixed title and version text are shown. The play button's hover
      // overlay relies on `hover` from an earlier mouse event, and the button is registered only
      // after it is drawn.
      t(g,"ИГРОВАЯ ПЛАТФОРМА / PIV NETWORK",52,47,12,Font.BOLD,PINKSOFT); g.setColor(PINK);g.fillRoundRect(52,58,48,4,4,4); BuildCatalog.Build b=app.currentBuild(); String title=b==null?"PIV Network":b.name(); g.setFont(f(48,Font.BOLD)); t(g,fit(g,title,740),52,140,48,Font.BOLD,WHITE); t(g,"Твой мир. Твоя история.",54,178,22,Font.ITALIC,new Color(244,220,235)); icon(g,"box",54,198,20,PINKSOFT); t(g,b==null?"Minecraft 1.20.1 · Forge 47.4.10":"Minecraft "+b.minecraft()+"  ·  Forge "+b.forge(),80,214,14,Font.PLAIN,WHITE); icon(g,"refresh",415,198,18,PINKSOFT); t(g,"Автообновления",440,214,14,Font.PLAIN,WHITE); String playId="play"; g.setPaint(new GradientPaint(53,238,new Color(255,84,147),53,309,new Color(194,27,93))); g.fillRoundRect(53,238,307,67,19,19); g.setColor(c(255,180,216,185));g.drawRoundRect(53,238,307,67,19,19); icon(g,"play",85,258,26,WHITE); t(g,"ИГРАТЬ",131,282,23,Font.BOLD,WHITE); if(isHover(playId)){g.setColor(c(255,255,255,30));g.fillRoundRect(53,238,307,67,19,19);} reg(53,238,307,67,playId,app::launchGame);
      // The player count appears only when the server is online and the count is non-null;
      // otherwise a dash is shown.
      pill(g,374,238,67,67,c(74,49,75,210),c(255,192,224,70)); icon(g,"sliders",397,259,22,WHITE); reg(374,238,67,67,"settings",()->app.navigate("Настройки")); PivLiveFeed.Status st=app.currentStatus(); glass(g,751,237,397,78,21); g.setColor(st.online()?GREEN:new Color(180,172,187)); g.fillOval(773,264,11,11); t(g,"server.example",798,272,18,Font.BOLD,WHITE); t(g,st.online()?"Сервер онлайн":"Статус сервера недоступен",798,294,12,Font.PLAIN,MUTED); g.setColor(c(225,162,206,80)); g.drawLine(1002,251,1002,299); t(g,st.online()&&st.players()!=null?String.valueOf(st.players()):"—",1036,272,23,Font.BOLD,WHITE); t(g,"игроков",1038,293,12,Font.PLAIN,MUTED); }
    /**
     * An empty list shows a message that depends on `isCatalogLoading()`, plus a refresh button.
     * Otherwise exactly three cards are drawn at x = 42, 417 and 792 (42+i·375). Builds past the
     * third are not shown, and missing slots become placeholders. Images follow the slot, not the
     * build.
     */
    private void drawBuilds(Graphics2D g){ t(g,"Доступные сборки",42,389,22,Font.BOLD,WHITE); t(g,"Выбирай мир и отправляйся в приключение",274,389,13,Font.PLAIN,MUTED); t(g,"Все сборки  →",1064,389,14,Font.BOLD,PINKSOFT); reg(1040,358,120,42,"all",()->app.navigate("Сборки")); List<BuildCatalog.Build> list=app.currentBuilds(); if(list.isEmpty()){ glass(g,42,412,1110,170,23); t(g,app.isCatalogLoading()?"Получаем сборки с сайта…":"Пока не удалось загрузить каталог сборок",76,477,24,Font.BOLD,WHITE); t(g,"Проверь подключение или обнови каталог. Никаких вымышленных сборок.",77,505,14,Font.PLAIN,MUTED); pill(g,894,449,215,62,c(211,53,110,185),c(255,174,213,130)); icon(g,"refresh",915,469,22,WHITE); t(g,"ОБНОВИТЬ",948,486,15,Font.BOLD,WHITE); reg(894,449,215,62,"refresh",app::refreshBuildCatalog);} else {BufferedImage[] ims={main,tech,alt}; for(int i=0;i<3;i++)titleCard(g,42+i*375,414,353,163,ims[i],i<list.size()?list.get(i):null,i);} }
    /**
     * Only the first news item is shown, and its click target exists only when there is at least
     * one item.
     */
    private void drawBottom(Graphics2D g){ glass(g,42,604,671,137,22); icon(g,"news",63,622,22,WHITE); t(g,"Новости PIV Network",96,640,18,Font.BOLD,WHITE); t(g,"Все новости  →",582,641,12,Font.BOLD,PINKSOFT); reg(564,610,130,39,"news",()->app.navigate("Новости")); g.setColor(c(255,180,217,45)); g.drawLine(64,654,686,654); List<PivLiveFeed.News> ns=app.currentNews(); if(ns.isEmpty()){ t(g,"Пока нет опубликованных новостей",65,689,16,Font.BOLD,WHITE); t(g,"Сообщения появятся после публикации на сайте PIV Network.",65,712,12,Font.PLAIN,MUTED);} else { PivLiveFeed.News n=ns.get(0); g.setFont(f(17,Font.BOLD)); t(g,fit(g,n.title(),606),65,689,17,Font.BOLD,WHITE); g.setFont(f(13,Font.PLAIN)); t(g,fit(g,n.summary(),605),65,714,13,Font.PLAIN,MUTED); reg(62,664,610,66,"story",()->app.navigate("Новости"));}
      // The wide `skin` target overlaps the smaller "Открыть" target but is registered later, so
      // `hit` resolves shared points to `skin`; both open the same page.
      glass(g,733,604,419,137,22); icon(g,"shirt",751,622,22,WHITE); t(g,"Внешность",784,641,18,Font.BOLD,WHITE); t(g,"Открыть  →",1048,641,13,Font.BOLD,PINKSOFT); reg(1015,608,133,43,"appearance",()->app.navigate("Внешность")); g.setColor(c(255,180,217,45)); g.drawLine(755,655,1128,655); profileSkin(g,752,658); t(g,"Текущий профиль",855,681,12,Font.PLAIN,MUTED); String prof=app.profileName(); g.setFont(f(18,Font.BOLD)); t(g,fit(g,prof,270),855,707,18,Font.BOLD,WHITE); reg(735,660,409,81,"skin",()->app.navigate("Внешность")); }
}
