package piv.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class App extends JFrame {
    static final Color BG = new Color(17, 13, 25), HEADER = new Color(28, 19, 35), CARD = new Color(38, 26, 45),
            LIGHT = new Color(252, 246, 254), MUTED = new Color(189, 177, 196),
            RED = new Color(224, 43, 114), REDHOVER = new Color(255, 108, 165),
            BORDER = new Color(104, 61, 99), GREEN = new Color(103, 235, 180);
    private final LocalPaths basePaths = new LocalPaths();
    private final Settings settings = Settings.load(basePaths);
    /**
     * Field initialisers run in textual order. settings must load from basePaths before paths can
     * use the selected build, and the managers on the next lines depend on paths.
     */
    private LocalPaths paths = new LocalPaths(basePaths.root, settings.selectedBuild);
    private ModManager mods = new ModManager(paths);
    private AppearanceManager appearance = new AppearanceManager(paths);
    /**
     * The API client and settings use basePaths, not the per-build paths, so the linked account
     * does not change when the user switches builds.
     */
    private final PivApiClient cloud = new PivApiClient(settings, basePaths);
    private final PivLiveFeed live = new PivLiveFeed(settings);
    /**
     * A single named daemon thread, so feed refreshes never overlap and never keep the JVM alive.
     */
    private final ScheduledExecutorService livePool = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "piv-live-api");
        thread.setDaemon(true);
        return thread;
    });
    private final BuildCatalog buildService = new BuildCatalog();
    /**
     * Replaced as a whole list, never mutated in place. volatile so any thread reading it sees the
     * latest list.
     */
    private volatile List<BuildCatalog.Build> onlineBuilds = List.of();
    private volatile boolean catalogLoading;
    private volatile boolean linkInProgress;
    private MinecraftInstaller installer = new MinecraftInstaller(paths);
    private final JPanel page = new JPanel(new BorderLayout()), nav = new JPanel(new GridLayout(0, 1, 0, 8));
    private final JLabel footer = new JLabel("●  PIV Launcher  ·  Cinematic Edition v1.3  ·  F5 — обновить каталог", SwingConstants.LEFT);
    private Image banner, brand;
    private JButton headerAccount, headerAvatar;
    private String section = "Главная";
    /**
     * The one-task-at-a-time flag used by runTask, chooseBuild and launchGame. It is volatile
     * because it is read from lambdas that may run on other threads.
     */
    private volatile boolean busy;
    private volatile String activeTaskName = "";
    private String progressText = "";
    private JLabel installProgressLabel, installStateLabel;
    private final WaterProgressBar taskIndicator = new WaterProgressBar();
    /**
     * Set from a worker thread after launch and read on the event thread to block a second
     * instance or a build switch.
     */
    private volatile Process minecraftProcess;

    public static void main(String[] args) {
        // This property must be set before the AWT toolkit initialises, which is why it comes
        // first in main, before any Swing call.
        System.setProperty("sun.java2d.uiScale.enabled", "true");
        SwingUtilities.invokeLater(() -> {
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception ignored) {}
            // Any Throwable during construction, Errors included, is printed and shown in a
            // dialog, and the process then exits with status 1.
            try { new App().setVisible(true); }
            catch (Throwable error) {
                error.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, error.toString(),
                        "PIV Launcher — ошибка запуска", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
        });
    }
    public App() throws Exception {
        super("PIV Network — Cinematic Launcher");
        // Undecorated frames have no system title bar, so the top bar supplies its own minimise,
        // maximise, close and drag handling.
        setUndecorated(true);
        paths.ensure();
        banner = load("/piv-world-cinematic.jpg");
        brand = load("/piv-mark.png");
        if (brand != null) setIconImage(brand);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(1260, 755));
        setSize(1580, 920);
        setLocationRelativeTo(null);
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(BG);
        setContentPane(root);
        root.add(sidebar(), BorderLayout.WEST);
        JPanel center = new JPanel(new BorderLayout());
        center.setBackground(BG);
        center.add(topbar(), BorderLayout.NORTH);
        page.setBackground(BG);
        center.add(page, BorderLayout.CENTER);
        root.add(center, BorderLayout.CENTER);
        footer.setOpaque(true);
        footer.setBackground(new Color(25,18,33));
        footer.setForeground(GREEN);
        footer.setBorder(new EmptyBorder(8, 21, 11, 21));
        footer.setFont(font(11, Font.PLAIN));
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.setBackground(new Color(25,18,33));
        taskIndicator.setVisible(false);
        JPanel indicatorWrap = new JPanel(new BorderLayout());
        indicatorWrap.setOpaque(false);
        indicatorWrap.setBorder(new EmptyBorder(8, 20, 3, 20));
        indicatorWrap.add(taskIndicator, BorderLayout.CENTER);
        bottom.add(indicatorWrap, BorderLayout.NORTH);
        bottom.add(footer, BorderLayout.SOUTH);
        root.add(bottom, BorderLayout.SOUTH);
        navigate("Главная");
        // Deferred so the catalog fetch is started only after the constructor returns and the
        // frame has been shown.
        SwingUtilities.invokeLater(this::refreshBuildCatalog);
        // The feed refreshes on the pool thread every 30 s after the previous run ends, starting
        // immediately. The page is rebuilt on the event thread only when no task is running and
        // the user is on the home or news section.
        livePool.scheduleWithFixedDelay(() -> {
            live.refresh();
            SwingUtilities.invokeLater(() -> {
                if (!busy && (section.equals("Главная") || section.equals("Новости"))) navigate(section);
            });
        }, 0, 30, TimeUnit.SECONDS);
        // Stored credentials are restored off the event thread. Any failure is swallowed and
        // simply leaves the launcher unlinked.
        new SwingWorker<Boolean, Void>() {
            @Override protected Boolean doInBackground() {return cloud.restore();}
            @Override protected void done() {
                try {
                    if (get()) {
                        footer.setText("●  PIV ID восстановлен из защищённого хранилища Windows");
                        if (section.equals("PIV ID") || section.equals("Главная")) navigate(section);
                    }
                } catch (Exception ignore) {}
            }
        }.execute();
        // Stops the live-feed pool when the window closes. Its thread is a daemon, so it would not
        // block exit anyway.
        addWindowListener(new WindowAdapter() {@Override public void windowClosing(WindowEvent e) {livePool.shutdownNow();}});
    }

    /**
     * Returns null when the resource is missing or unreadable, and callers check for null before
     * using the image.
     */
    static Image load(String path) {
        try (InputStream in = App.class.getResourceAsStream(path)) {return in == null ? null : ImageIO.read(in);}
        catch (Exception e) {return null;}
    }
    static Font font(int size, int style) {return new Font("Segoe UI", style, size);}
    /**
     * t runs from 0 (all a) to 1 (all b), and alpha is dropped. For example, blend of (0,0,0) and
     * (200,100,50) at 0.25 is (50,25,12), since 12.5 is truncated. A t outside 0..1 can produce
     * channels outside 0..255, which the Color constructor rejects.
     */
    static Color blend(Color a, Color b, double t) {
        return new Color((int) (a.getRed() * (1-t) + b.getRed() * t), (int) (a.getGreen() * (1-t) + b.getGreen() * t),
                (int) (a.getBlue() * (1-t) + b.getBlue() * t));
    }
    private JLabel label(String text, int size, int style, Color color) {
        JLabel out = new JLabel(text);
        out.setFont(font(size, style));
        out.setForeground(color);
        return out;
    }

    private JLabel avatarIcon(int size) {
        JLabel out = label("P", 18, Font.BOLD, LIGHT);
        out.setHorizontalAlignment(SwingConstants.CENTER);
        out.setPreferredSize(new Dimension(size, size));
        out.setOpaque(true);
        out.setBackground(new Color(70, 48, 78));
        try {
            // The skin is read from the currently selected build's appearance directory, so the
            // avatar follows build changes.
            BufferedImage skin = ImageIO.read(appearance.file(AppearanceManager.Kind.SKIN).toFile());
            // Images smaller than 64×64, unreadable files (ImageIO returns null) and any exception
            // all leave the "P" letter fallback in place.
            if (skin != null && skin.getWidth() >= 64 && skin.getHeight() >= 64) {
                int s = skin.getWidth() / 64;
                BufferedImage face = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = face.createGraphics();
                // A skin's width divided by 64 gives its pixel scale s, so a 128-wide skin has s =
                // 2. The 8×8 face is taken from (8,8)-(16,16) times s, and the overlay layer from
                // (40,8)-(48,16) is drawn over it.
                g.drawImage(skin, 0, 0, 8, 8, 8*s, 8*s, 16*s, 16*s, null);
                g.drawImage(skin, 0, 0, 8, 8, 40*s, 8*s, 48*s, 16*s, null);
                g.dispose();
                BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                g = scaled.createGraphics();
                // Nearest-neighbour upscaling keeps the 8×8 face as sharp blocks instead of a
                // blur.
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.drawImage(face, 0, 0, size, size, null);
                g.dispose();
                out.setText("");
                out.setIcon(new ImageIcon(scaled));
            }
        } catch (Exception ignore) {}
        return out;
    }

    static final class CinematicSidebar extends JPanel {
        CinematicSidebar() {super(new BorderLayout()); setOpaque(false);}
        @Override protected void paintComponent(Graphics graphics) {
            // Paints on a copy of the Graphics so the antialias hint does not leak into children.
            // The copy is disposed before the superclass paints.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setPaint(new GradientPaint(0, 0, new Color(30,18,38), getWidth(), getHeight(), new Color(49,23,49)));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setPaint(new RadialGradientPaint(getWidth() - 20, getHeight() - 70, 260,
                    new float[]{0, 1}, new Color[]{new Color(244,62,133,60), new Color(244,62,133,0)}));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(new Color(254,129,198,61));
            // The last pixel column is width - 1, so this thin divider lies inside the component.
            g.drawLine(getWidth()-1,0,getWidth()-1,getHeight());
            g.dispose();
            super.paintComponent(graphics);
        }
    }

    final class NavItem extends JButton {
        private final String icon; private final boolean selected; private boolean hover;
        NavItem(String text, String icon, boolean selected) {
            super(text); this.icon = icon; this.selected = selected;
            setFont(font(14, selected ? Font.BOLD : Font.PLAIN));
            setForeground(selected ? LIGHT : MUTED);
            setContentAreaFilled(false); setBorderPainted(false); setFocusPainted(false); setOpaque(false);
            setHorizontalAlignment(SwingConstants.LEFT); setBorder(new EmptyBorder(0,0,0,0));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            addMouseListener(new MouseAdapter() {public void mouseEntered(MouseEvent e){hover=true;repaint();} public void mouseExited(MouseEvent e){hover=false;repaint();}});
        }
        @Override protected void paintComponent(Graphics graphics) {
            Graphics2D g=(Graphics2D)graphics.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if(selected||hover){g.setPaint(new GradientPaint(0,0,selected?new Color(123,41,79,210):new Color(77,45,75,175),0,getHeight(),selected?new Color(87,34,71,235):new Color(49,30,56,180)));g.fillRoundRect(2,1,getWidth()-5,getHeight()-3,16,16);g.setColor(selected?new Color(255,104,162,191):new Color(200,132,180,72));g.setStroke(new BasicStroke(1.1f));g.drawRoundRect(2,1,getWidth()-5,getHeight()-3,16,16);}
            new PivIcons(icon,21,selected?new Color(255,175,207):new Color(207,197,213)).paintIcon(this,g,18,(getHeight()-21)/2);
            // Text starts at x = 55 to clear the 21 px icon drawn at x = 18, and is vertically
            // centred from the font's height and ascent.
            g.setColor(selected?LIGHT:MUTED);g.setFont(getFont());g.drawString(getText(),55,(getHeight()-g.getFontMetrics().getHeight())/2+g.getFontMetrics().getAscent());g.dispose();
        }
    }
    private JPanel sidebar() {
        JPanel root = new CinematicSidebar(); root.setBorder(new EmptyBorder(31,17,24,17)); root.setPreferredSize(new Dimension(235,720));
        JPanel brandRow = new JPanel(new BorderLayout(12,0)); brandRow.setOpaque(false);
        brandRow.add(brand==null?label("P",29,Font.BOLD,REDHOVER):new JLabel(new ImageIcon(brand.getScaledInstance(61,61,Image.SCALE_SMOOTH))),BorderLayout.WEST);
        Vertical t=new Vertical();t.put(label("PIV",25,Font.BOLD,LIGHT));t.addGap(1);t.put(label("NETWORK",12,Font.BOLD,new Color(255,183,211)));brandRow.add(t,BorderLayout.CENTER);
        JPanel brandBox=new JPanel(new BorderLayout());brandBox.setOpaque(false);brandBox.add(brandRow,BorderLayout.NORTH);JLabel navTitle=label("НАВИГАЦИЯ",10,Font.BOLD,new Color(160,143,168));navTitle.setBorder(new EmptyBorder(41,9,13,0));brandBox.add(navTitle,BorderLayout.SOUTH);root.add(brandBox,BorderLayout.NORTH);
        JPanel navHolder=new JPanel(new BorderLayout());navHolder.setOpaque(false);this.nav.setOpaque(false);navHolder.add(this.nav,BorderLayout.NORTH);root.add(navHolder,BorderLayout.CENTER);
        JPanel bottom = new JPanel(); bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS)); bottom.setOpaque(false);
        JPanel server=box();server.setLayout(new BoxLayout(server,BoxLayout.Y_AXIS));server.setBorder(new EmptyBorder(16,14,16,14));server.add(label("●  PIV NETWORK",12,Font.BOLD,GREEN));server.add(Box.createVerticalStrut(7));server.add(label("server.example",12,Font.BOLD,LIGHT));server.add(Box.createVerticalStrut(5));server.add(label("Minecraft 1.20.1  ·  Forge",10,Font.PLAIN,MUTED));bottom.add(server);bottom.add(Box.createVerticalStrut(18));bottom.add(label("© PIV NETWORK  /  v1.3",10,Font.PLAIN,new Color(170,145,168)));root.add(bottom,BorderLayout.SOUTH);
        return root;
    }
    private JPanel topbar() {
        JPanel bar = new JPanel(new BorderLayout()) {
            @Override protected void paintComponent(Graphics graphics) {
                Graphics2D g=(Graphics2D)graphics.create();g.setPaint(new GradientPaint(0,0,new Color(29,19,36),getWidth(),0,new Color(28,18,37)));g.fillRect(0,0,getWidth(),getHeight());g.setColor(new Color(101,67,102,73));g.drawLine(0,getHeight()-1,getWidth(),getHeight()-1);g.dispose();super.paintComponent(graphics);
            }};
        bar.setOpaque(false); bar.setBorder(new EmptyBorder(11,24,11,22));
        Vertical header = new Vertical();
        header.put(label("ИГРОВАЯ ПЛАТФОРМА / PIV NETWORK", 10, Font.BOLD, REDHOVER));
        header.addGap(4);
        header.put(label("ТВОЙ МИР. ТВОЯ ИСТОРИЯ.", 14, Font.BOLD, LIGHT));
        bar.add(header, BorderLayout.WEST);
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 9, 0)); actions.setOpaque(false);
        JButton site = button("Сайт", new Color(53,36,59), LIGHT); site.setIcon(new PivIcons("external",16,LIGHT)); site.addActionListener(e -> openSite()); actions.add(site);
        JButton account = button(cloud.linked()?cloud.account().displayName():"Мой PIV ID", new Color(58,36,64), LIGHT);
        account.setIcon(new PivIcons("user",16,LIGHT)); account.addActionListener(e -> navigate("PIV ID")); actions.add(account);
        headerAccount = account;
        JButton user = new JButton(); user.setPreferredSize(new Dimension(40,40)); user.setBorder(new LineBorder(new Color(202,110,158),1,true)); user.setContentAreaFilled(false); user.setFocusPainted(false);
        // Only the icon is taken from the avatar label. When no skin image exists, the button
        // shows the letter instead.
        user.setIcon(avatarIcon(33).getIcon()); if (user.getIcon()==null) user.setText("P"); user.setForeground(LIGHT); user.addActionListener(e->navigate("PIV ID")); actions.add(user);
        headerAvatar = user;
        actions.add(titleButton("—", () -> setState(Frame.ICONIFIED)));
        actions.add(titleButton("□", () -> setExtendedState(getExtendedState()==Frame.MAXIMIZED_BOTH ? Frame.NORMAL : Frame.MAXIMIZED_BOTH)));
        // Sends WINDOW_CLOSING rather than exiting directly, so the listener that stops livePool
        // runs and EXIT_ON_CLOSE then applies.
        actions.add(titleButton("×", () -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));
        bar.add(actions, BorderLayout.EAST);
        // Dragging moves the window by the mouse's screen delta from the press point. Drags are
        // ignored while maximised and before any press has been recorded.
        MouseAdapter drag = new MouseAdapter() {Point origin; Point windowOrigin;
            public void mousePressed(MouseEvent e){origin=e.getLocationOnScreen();windowOrigin=getLocation();}
            public void mouseDragged(MouseEvent e){if(origin!=null&&getExtendedState()!=Frame.MAXIMIZED_BOTH){setLocation(windowOrigin.x+e.getXOnScreen()-origin.x,windowOrigin.y+e.getYOnScreen()-origin.y);}}};
        bar.addMouseListener(drag); bar.addMouseMotionListener(drag);
        return bar;
    }
    private JButton titleButton(String text, Runnable action) {
        JButton button=button(text,new Color(43,30,48),LIGHT);button.setFont(font(17,Font.BOLD));button.setPreferredSize(new Dimension(43,38));button.addActionListener(e->action.run());
        return button;
    }

    /**
     * Does nothing until the top bar has created both header controls.
     */
    private void refreshHeaderAccount() {
        if (headerAccount == null || headerAvatar == null) return;
        headerAccount.setText(cloud.linked()?cloud.account().displayName():"Мой PIV ID");
        Icon icon=avatarIcon(33).getIcon();headerAvatar.setIcon(icon);headerAvatar.setText(icon==null?"P":"");
    }
    /**
     * Rebuilds the whole navigation and page from scratch each time, so it must run on the event
     * thread. An unknown target shows the home page, but section keeps the unknown name and no nav
     * item appears selected.
     */
    void navigate(String target) {
        refreshHeaderAccount();
        section = target; nav.removeAll();
        for (String item : List.of("Главная","Сборки","Внешность","Дополнения","PIV ID","Новости","Настройки")) {
            String icon=switch(item){case "Главная"->"home";case "Сборки"->"box";case "Внешность"->"shirt";case "Дополнения"->"puzzle";case "PIV ID"->"user";case "Новости"->"news";default->"settings";};
            JButton navButton = new NavItem(item,icon,item.equals(target));
            navButton.setPreferredSize(new Dimension(190,50));
            navButton.addActionListener(ev -> navigate(item));
            nav.add(navButton);
        }
        nav.revalidate(); nav.repaint();
        JComponent content=switch(target){case "Главная"->home();case "Сборки"->buildsPage();case "Новости"->newsPage();case "Внешность"->appearancePage();case "Дополнения"->addons();case "Настройки"->settingsPage();case "PIV ID"->accountPage();default->home();};
        page.removeAll();
        // The home page is added directly; every other page is wrapped in a scroll pane with
        // faster wheel scrolling.
        if (target.equals("Главная")) page.add(content, BorderLayout.CENTER);
        else { JScrollPane scroll=new JScrollPane(content); scroll.setBorder(null); scroll.getViewport().setBackground(BG); scroll.getVerticalScrollBar().setUnitIncrement(20); page.add(scroll, BorderLayout.CENTER); }
        page.revalidate(); page.repaint();
    }
    private JComponent buildsPage() {
        Vertical body=column();
        heading(body,"PIV LAUNCHER / LIBRARY","Игровые сборки","Каждая сборка устанавливается отдельно и получает обновления с PIV Network.");
        if (onlineBuilds.isEmpty()) {
            JPanel empty=box(); empty.setLayout(new BorderLayout(12,0)); empty.add(label(catalogLoading?"Загружаем каталог…":"Каталог пока не загружен",19,Font.BOLD,LIGHT),BorderLayout.CENTER);
            JButton refresh=button("Обновить с сайта",RED,LIGHT); refresh.addActionListener(e->refreshBuildCatalog()); empty.add(refresh,BorderLayout.EAST); body.put(empty);
        } else {
            for (BuildCatalog.Build build : onlineBuilds) {
                JPanel card=box(); card.setLayout(new BorderLayout(14,8)); Vertical text=new Vertical();
                text.put(label(build.id().equals(settings.selectedBuild)?"●  ВЫБРАНА СБОРКА":"PIV NETWORK  /  ИГРОВАЯ СБОРКА",11,Font.BOLD,build.id().equals(settings.selectedBuild)?GREEN:REDHOVER)); text.addGap(8);
                text.put(label(build.name(),23,Font.BOLD,LIGHT)); text.addGap(7); text.put(label(build.description(),13,Font.PLAIN,MUTED)); text.addGap(7);
                text.put(label("Minecraft "+build.minecraft()+"  •  Forge "+build.forge()+"  •  файлов: "+build.files().size(),11,Font.PLAIN,MUTED)); text.addGap(5); text.put(label("Сервер: "+build.serverAddress(),11,Font.PLAIN,GREEN));
                card.add(text,BorderLayout.CENTER);
                JButton pick=button(build.id().equals(settings.selectedBuild)?"ВЫБРАНА":"ВЫБРАТЬ",build.id().equals(settings.selectedBuild)?new Color(43,86,67):RED,LIGHT);
                // chooseBuild may refuse and only update the footer. The page is rebuilt either
                // way so the selection marks match the settings.
                pick.addActionListener(e->{chooseBuild(build,false); navigate("Сборки");}); card.add(pick,BorderLayout.EAST); card.setMaximumSize(new Dimension(Integer.MAX_VALUE,170)); body.put(card); body.addGap(14);
            }
            JButton play=button("ПЕРЕЙТИ К ЗАПУСКУ  →",RED,LIGHT); play.addActionListener(e->navigate("Главная")); play.setMaximumSize(new Dimension(Integer.MAX_VALUE,55)); body.put(play);
        }
        return body;
    }

    private JComponent newsPage() {
        Vertical body=column();heading(body,"PIV / LIVE","Новости PIV Network","Публикации появляются здесь и в игре автоматически после публикации на сайте.");
        // The news URL is resolved against the validated portal. It is opened only when the result
        // is https on the same host as the portal; anything else is dropped without a message. The
        // summary is escaped because it is embedded in an HTML label.
        if(live.news().isEmpty()){JPanel empty=box();empty.add(label("Пока нет опубликованных новостей или соединения с сайтом.",14,Font.PLAIN,MUTED));body.put(empty);} else for(PivLiveFeed.News item:live.news()){JPanel card=box();card.setLayout(new BorderLayout(14,9));Vertical t=new Vertical();t.put(label(item.title(),18,Font.BOLD,LIGHT));t.addGap(8);t.put(label(("<html><body style='width:420px'>"+escapeHtml(item.summary())+"</body></html>"),13,Font.PLAIN,MUTED));card.add(t,BorderLayout.CENTER);JButton open=button("Подробнее ↗",CARD,LIGHT);open.addActionListener(e->{try{URI portal=Settings.validatePortal(settings.portal);URI target=portal.resolve(item.url());if(!"https".equalsIgnoreCase(target.getScheme())||!target.getHost().equalsIgnoreCase(portal.getHost()))return;Desktop.getDesktop().browse(target);}catch(Exception ex){error(ex);}});card.add(open,BorderLayout.EAST);body.put(card);body.addGap(12);}
        JButton site=button("Новости на сайте ↗",RED,LIGHT);site.addActionListener(e->openPortal());body.put(site);return body;
    }
    /**
     * The ampersand is replaced first so the entities produced afterwards are not escaped a second
     * time. For example, "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escapeHtml(String value) {
        return value.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
    }
    static class Vertical extends JPanel {
        /**
         * put left-aligns each child because BoxLayout needs matching alignmentX values to line
         * children up.
         */
        Vertical(){setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));setOpaque(false);} void addGap(int height){add(Box.createVerticalStrut(height));} void put(JComponent item){item.setAlignmentX(LEFT_ALIGNMENT);add(item);} }
    private Vertical column(){Vertical p=new Vertical();p.setBackground(BG);p.setOpaque(true);p.setBorder(new EmptyBorder(18,23,25,23));return p;}
    static final class RoundedPanel extends JPanel {
        /**
         * Opaque is false so Swing does not paint a square background over the rounded card.
         * Math.max keeps sizes non-negative on very small panels.
         */
        RoundedPanel(){setOpaque(false);}@Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();try{g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setPaint(new GradientPaint(0,0,new Color(35,44,63),getWidth(),getHeight(),CARD));g.fillRoundRect(1,1,Math.max(0,getWidth()-2),Math.max(0,getHeight()-2),20,20);g.setColor(BORDER);g.drawRoundRect(1,1,Math.max(0,getWidth()-3),Math.max(0,getHeight()-3),20,20);}finally{g.dispose();}super.paintComponent(graphics);}}
    private JPanel box(){JPanel p=new RoundedPanel();p.setBackground(CARD);p.setBorder(new EmptyBorder(18,19,18,19));return p;}
    static final class PivButton extends JButton {
        private final Color base;private boolean hovered;
        PivButton(String text,Color base,Color foreground){super(text);this.base=base;setFont(font(13,Font.BOLD));setForeground(foreground);setBackground(base);setBorder(new EmptyBorder(11,15,11,15));setBorderPainted(false);setContentAreaFilled(false);setOpaque(false);setFocusPainted(false);setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));addMouseListener(new MouseAdapter(){@Override public void mouseEntered(MouseEvent event){hovered=true;repaint();}@Override public void mouseExited(MouseEvent event){hovered=false;repaint();}});}
        /**
         * Disabled and pressed states share the same 35% darkening toward BG. Hover on RED
         * switches to REDHOVER; other colours lighten 13%. Text is clipped to the insets and never
         * starts left of the left inset, so overlong labels are cut on the right. The focus ring
         * is drawn after clearing that clip.
         */
        @Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();try{g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);Color fill=base;if(!isEnabled())fill=blend(base,BG,.35);else if(getModel().isPressed())fill=blend(base,BG,.35);else if(hovered)fill=base.equals(RED)?REDHOVER:blend(base,LIGHT,.13);g.setPaint(new GradientPaint(0,0,blend(fill,LIGHT,.07),0,getHeight(),fill));g.fillRoundRect(0,0,getWidth(),getHeight(),14,14);g.setColor(blend(fill,BORDER,.30));g.drawRoundRect(0,0,Math.max(0,getWidth()-1),Math.max(0,getHeight()-1),14,14);Color text=isEnabled()?getForeground():blend(getForeground(),fill,.4);g.setColor(text);g.setFont(getFont());FontMetrics metrics=g.getFontMetrics();String value=getText();int textX=(getWidth()-metrics.stringWidth(value))/2,textY=(getHeight()-metrics.getHeight())/2+metrics.getAscent();g.setClip(getInsets().left,0,Math.max(0,getWidth()-getInsets().left-getInsets().right),getHeight());g.drawString(value,Math.max(textX,getInsets().left),textY);if(isFocusOwner()){g.setClip(null);g.setColor(blend(text,fill,.30));g.setStroke(new BasicStroke(1.4f));g.drawRoundRect(2,2,Math.max(0,getWidth()-5),Math.max(0,getHeight()-5),10,10);}}finally{g.dispose();}}}

    static final class WaterProgressBar extends JProgressBar {
        private final Timer animator;
        private float phase;
        WaterProgressBar() {
            setMinimum(0); setMaximum(1000); setOpaque(false); setBorderPainted(false); setStringPainted(false);
            setIndeterminate(true); setPreferredSize(new Dimension(10, 24));
            // Each 35 ms tick advances phase by 0.03 and wraps it into 0..1. One full cycle is
            // about 34 ticks, roughly 1.2 s, and every wave, bubble, shine and stripe below is
            // derived from this one phase.
            animator=new Timer(35,e->{phase+=.03f; if(phase>1f)phase-=1f; repaint();});
            // The timer runs only while the bar is both showing and visible. Showing changes
            // arrive through this listener and visibility changes through the setVisible override,
            // so a hidden bar never keeps repainting.
            addHierarchyListener(event -> {if((event.getChangeFlags()&HierarchyEvent.SHOWING_CHANGED)!=0) syncAnimation();});
        }
        private void syncAnimation(){if(isShowing()&&isVisible())animator.start(); else animator.stop();}
        @Override public void setVisible(boolean visible){super.setVisible(visible); syncAnimation();}
        @Override protected void paintComponent(Graphics graphics){
            Graphics2D g=(Graphics2D)graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                int w=getWidth(), h=getHeight();
                // Nothing is drawn until there is room for the 34 px mascot plus some bar, and
                // more than 6 px of height.
                if(w<=40||h<=6)return;
                final int mascotW=34, gap=0;
                // The bar is at least 12 px tall and sits 3 px below centre. For example, h = 24
                // gives barH = 16 and barY = 7.
                int barX=mascotW+gap, barW=w-barX, barH=Math.max(12,h-8), barY=(h-barH)/2+3;
                // Small mascot drawn with Java2D to the left of the bar.
                g.setColor(new Color(78,89,107)); g.fillRoundRect(3,7,10,12,5,5);
                g.setColor(new Color(190,197,211)); g.fillRoundRect(9,4,14,8,6,6); g.fillRect(15,8,4,8);
                g.fillRoundRect(18,10,12,4,3,3); g.setColor(new Color(111,122,140)); g.fillRoundRect(23,9,6,6,3,3);
                g.setColor(new Color(239,241,247)); g.fillRoundRect(10,5,12,3,2,2);
                g.setColor(new Color(255,221,154,170)); g.fillRoundRect(27,13,3,barY+barH-13,2,2);

                RoundRectangle2D.Float track=new RoundRectangle2D.Float(barX,barY,barW-1,barH-1,barH-2,barH-2);
                g.setPaint(new GradientPaint(barX,barY,new Color(18,23,36),barX,barY+barH,new Color(9,13,22)));
                g.fill(track);
                // Everything painted after this line is clipped to the rounded track, so fill,
                // bubbles and stripes never spill over its edge.
                g.setColor(new Color(73,84,105)); g.draw(track); g.clip(track);

                // In indeterminate mode the fill swings between 35% and 75% of the bar width as
                // phase goes round. Otherwise it is the value's share of the range, clamped to
                // 0..1, and the divisor is at least 1 so an empty range cannot divide by zero. For
                // example, value 250 in 0..1000 on a 400 px bar gives fillW = 100.
                int fillW=(int)Math.round((isIndeterminate()
                        ? .35+.40*(.5+.5*Math.sin(phase*Math.PI*2)) : Math.max(0.0,Math.min(1.0,(double)(getValue()-getMinimum())/Math.max(1,getMaximum()-getMinimum())))) *barW);
                if(fillW>0){
                    int usableW=Math.max(0,fillW-2);
                    Color top=new Color(255,216,94), mid=new Color(239,170,29), deep=new Color(161,79,8);
                    g.setPaint(new LinearGradientPaint(barX,barY,barX,barY+barH,new float[]{0f,.44f,1f},new Color[]{top,mid,deep}));
                    g.fillRoundRect(barX+1,barY+1,usableW,Math.max(0,barH-2),barH-3,barH-3);
                    int filledRight=barX+usableW; Path2D surface=new Path2D.Float(); int surfaceY=barY+7;
                    surface.moveTo(barX+1,barY+barH-2); surface.lineTo(barX+1,surfaceY);
                    for(int x=barX+1;x<=filledRight;x+=4) surface.lineTo(x,surfaceY+Math.sin(x*.052+phase*6.5)*1.6);
                    surface.lineTo(filledRight,barY+barH-2); surface.closePath();
                    g.setColor(new Color(255,243,189,105)); g.fill(surface);
                    for(int i=0;i<26;i++){
                        // Bubble positions cycle with phase at different rates per index. Bubbles
                        // past the filled edge are skipped so they only appear inside the liquid.
                        int bx=barX+6+(int)((barW-16)*((phase*1.5+i*.113)%1.0));
                        if(bx>filledRight-4) continue;
                        int by=barY+barH-5-(int)((barH-8)*((phase*.95+i*.183)%1.0));
                        int size=2+i%3; g.setColor(new Color(255,248,224,50+i%3*20)); g.fillOval(bx,by,size,size);
                    }
                    g.setColor(new Color(255,249,238,230)); g.fillRoundRect(barX+1,barY+1,usableW,Math.min(7,barH-2),7,7);
                    int foamStart=Math.max(barX+5,filledRight-22);
                    for(int i=0;i<5;i++) g.fillOval(foamStart+i*5,barY+2+i%2,9,7);
                    // The shine sweeps from 45 px before the bar to 45 px past its end over one
                    // phase cycle.
                    int shineX=(int)(barX-45+(barW+90)*phase);
                    g.setPaint(new LinearGradientPaint(shineX,barY,shineX+95,barY,new float[]{0f,.5f,1f},
                            new Color[]{new Color(255,255,255,0),new Color(255,248,219,105),new Color(255,255,255,0)}));
                    g.fillRect(Math.max(barX,shineX),barY+1,120,barH-2);
                }
                g.setColor(new Color(255,255,255,16));
                // Stripes shift by exactly one 28 px spacing per cycle, so the wrap from phase 1
                // back to 0 is seamless.
                for(int x=barX+14;x<barX+barW;x+=28) { int px=x+(int)(phase*28); g.drawLine(px,barY+2,px-9,barY+barH-3); }
            } finally { g.dispose(); }
        }
    }
    private JButton button(String text,Color background,Color foreground){return new PivButton(text,background,foreground);}    private JPanel leftFlow(){JPanel p=new JPanel(new FlowLayout(FlowLayout.LEFT,10,0));p.setOpaque(false);return p;}
    private void heading(Vertical body,String kicker,String title,String subtitle){body.put(label(kicker,11,Font.BOLD,REDHOVER));body.addGap(7);body.put(label(title,29,Font.BOLD,LIGHT));body.addGap(7);body.put(label(subtitle,13,Font.PLAIN,MUTED));body.addGap(18);}
    /**
     * Null under the same conditions as selectedBuild.
     */
    BuildCatalog.Build currentBuild(){return selectedBuild();}
    String currentBuildId(){return settings.selectedBuild;}
    List<BuildCatalog.Build> currentBuilds(){return onlineBuilds;}
    boolean isCatalogLoading(){return catalogLoading;}
    PivLiveFeed.Status currentStatus(){return live.status();}
    List<PivLiveFeed.News> currentNews(){return live.news();}
    Path skinPath(){return appearance.file(AppearanceManager.Kind.SKIN);}
    String profileName(){return cloud.linked()?cloud.account().displayName():"Войди в PIV ID";}
    private JComponent home(){return new CinematicDashboard(this);}
    @SuppressWarnings("unused")
    private JComponent legacyHome(){
        Vertical body=column();
        heading(body,"PIV NETWORK  /  ТВОЯ ПЛАТФОРМА","Выбери свой мир","Сборки и обновления приходят с сайта. Установку Minecraft и Forge выполняет лаунчер.");
        BuildCatalog.Build selected=selectedBuild();
        JPanel layout=new JPanel(new GridLayout(1,2,17,0)); layout.setOpaque(false);
        Vertical left=new Vertical();
        ModeHero hero=new ModeHero(selected); hero.setPreferredSize(new Dimension(360,205)); hero.setMaximumSize(new Dimension(Integer.MAX_VALUE,205)); left.put(hero);
        left.addGap(12);
        JPanel status=box(); status.setLayout(new BoxLayout(status,BoxLayout.Y_AXIS));
        status.add(label("●  ВЫБРАННЫЙ РЕЖИМ",10,Font.BOLD,REDHOVER)); status.add(Box.createVerticalStrut(8));
        status.add(label(selected==null?"Нет доступной сборки":selected.name(),22,Font.BOLD,LIGHT)); status.add(Box.createVerticalStrut(6));
        status.add(label("Minecraft 1.20.1  ·  Forge 47.4.10",12,Font.PLAIN,MUTED)); status.add(Box.createVerticalStrut(7));
        PivLiveFeed.Status serverStatus=this.live.status();
        status.add(label("●  "+(serverStatus.online()?(serverStatus.players()==null?"Сервер онлайн":serverStatus.players()+" игроков на сервере"):"Статус сервера недоступен"),12,Font.BOLD,serverStatus.online()?GREEN:MUTED));
        left.put(status); left.addGap(12);
        JButton launch=button((selected!=null&&!installer.status().forge())?"УСТАНОВИТЬ И ИГРАТЬ   →":"НАЧАТЬ ИГРАТЬ   →",RED,LIGHT); launch.setFont(font(17,Font.BOLD)); launch.setBorder(new EmptyBorder(18,16,18,16)); launch.setMaximumSize(new Dimension(Integer.MAX_VALUE,64)); launch.addActionListener(e->launchGame()); left.put(launch);
        left.addGap(10); JButton update=button("↕  Обновить / изменить сборку",new Color(42,42,54),LIGHT); update.setMaximumSize(new Dimension(Integer.MAX_VALUE,50)); update.addActionListener(e->navigate("Сборки")); left.put(update);
        layout.add(left);
        Vertical right=new Vertical(); right.put(label("ДОСТУПНЫЕ РЕЖИМЫ",12,Font.BOLD,REDHOVER)); right.addGap(10);
        if(!onlineBuilds.isEmpty()){
            // At most five builds are listed here.
            int shown=0; for(BuildCatalog.Build build:onlineBuilds){if(shown++>=5)break;JPanel card=box();card.setLayout(new BorderLayout(8,5));Vertical text=new Vertical();text.put(label(build.name(),18,Font.BOLD,LIGHT));text.addGap(6);text.put(label(build.minecraft()+" · Forge "+build.forge()+" · "+build.files().size()+" файлов",11,Font.PLAIN,MUTED));text.addGap(5);text.put(label("server.example",11,Font.PLAIN,GREEN));card.add(text,BorderLayout.CENTER);JButton choose=button(build.id().equals(settings.selectedBuild)?"✓  ВЫБРАНО":"ВЫБРАТЬ",build.id().equals(settings.selectedBuild)?new Color(48,70,60):new Color(72,44,66),LIGHT);choose.addActionListener(e->chooseBuild(build,true));card.add(choose,BorderLayout.EAST);card.setMaximumSize(new Dimension(Integer.MAX_VALUE,115));right.put(card);right.addGap(10);}
        } else {
            JPanel empty=box();empty.setLayout(new BorderLayout(10,9));empty.add(label(catalogLoading?"Получаем режимы с сайта…":"Список режимов сейчас недоступен",15,Font.BOLD,LIGHT),BorderLayout.CENTER);JButton refresh=button("Обновить",new Color(50,55,70),LIGHT);refresh.addActionListener(e->refreshBuildCatalog());empty.add(refresh,BorderLayout.SOUTH);right.put(empty);
        }
        JPanel news=box(); news.setLayout(new BorderLayout(5,5));
        PivLiveFeed.News item=live.news().isEmpty()?null:live.news().get(0);
        Vertical newsText=new Vertical();newsText.put(label("PIV / НОВОСТИ",11,Font.BOLD,REDHOVER));newsText.addGap(7);newsText.put(label(item==null?"Анонсов пока нет":item.title(),14,Font.BOLD,LIGHT));news.add(newsText,BorderLayout.CENTER);JButton newsBtn=button("→",new Color(42,42,54),LIGHT);newsBtn.addActionListener(e->navigate("Новости"));JPanel newsRight=new JPanel(new FlowLayout(FlowLayout.RIGHT,0,0));newsRight.setOpaque(false);newsRight.add(newsBtn);news.add(newsRight,BorderLayout.EAST);right.addGap(4);right.put(news);layout.add(right);body.put(layout);body.addGap(18);
        JPanel account=box(); account.setLayout(new BorderLayout(12,5)); account.add(avatarIcon(48),BorderLayout.WEST);
        PivApiClient.Account info=cloud.account();
        Vertical accountText=new Vertical();accountText.put(label(cloud.linked()?info.displayName():"Подключи PIV ID",17,Font.BOLD,LIGHT));accountText.addGap(5);accountText.put(label(cloud.linked()?"PIV ID подключён · доступ через whitelist":"Для запуска нужен вход через браузер на portal.example",12,Font.PLAIN,MUTED));account.add(accountText,BorderLayout.CENTER);JButton connectButton=button(cloud.linked()?"МОЙ АККАУНТ":"ВОЙТИ",new Color(65,48,73),LIGHT);connectButton.addActionListener(e->navigate("PIV ID"));account.add(connectButton,BorderLayout.EAST);body.put(account);
        return body;
    }

    final class ModeHero extends JPanel {
        private final BuildCatalog.Build build;
        ModeHero(BuildCatalog.Build build) {this.build=build; setOpaque(false);}
        @Override protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics); Graphics2D g=(Graphics2D)graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                int w=getWidth(), h=getHeight(); g.setClip(new RoundRectangle2D.Double(0,0,w,h,24,24));
                // Cover scaling: the larger ratio is used so the banner fills both dimensions, and
                // the overflow is cut off by the rounded clip. For example, a 1920×1080 banner in
                // a 360×205 panel scales by about 0.19 to 364×205, centred 2 px left.
                if(banner!=null){int iw=banner.getWidth(null), ih=banner.getHeight(null); double scale=Math.max(w/(double)iw,h/(double)ih); int dw=(int)(iw*scale), dh=(int)(ih*scale); g.drawImage(banner,(w-dw)/2,(h-dh)/2,dw,dh,null);}
                g.setPaint(new GradientPaint(0,0,new Color(10,10,17,110),0,h,new Color(7,9,18,251))); g.fillRect(0,0,w,h);
                g.setColor(new Color(235,110,163)); g.setFont(font(12,Font.BOLD)); g.drawString("PIV NETWORK   /   ВЫБРАННЫЙ МИР",21,33);
                g.setColor(LIGHT); g.setFont(font(w<370?25:31,Font.BOLD)); String name=build==null?"PIV NETWORK":build.name();
                while(name.length()>2&&g.getFontMetrics().stringWidth(name)>w-44)name=name.substring(0,name.length()-2)+"…"; g.drawString(name,21,h-48);
                g.setFont(font(12,Font.PLAIN)); g.setColor(new Color(232,220,234)); g.drawString("Твой мир. Твои правила.",21,h-25);
            } finally {g.dispose();}
        }
    }

    /**
     * Returns null when the catalog is empty or the saved id is not in it.
     */
    BuildCatalog.Build selectedBuild(){
        for(BuildCatalog.Build build:onlineBuilds) if(build.id().equals(settings.selectedBuild)) return build; return null;
    }

    /**
     * The catalogLoading flag is set and cleared on the event thread, so a second call during a
     * fetch is ignored. On failure the catalog becomes empty. On success, if the saved build is
     * not in the list, the first build is selected automatically.
     */
    void refreshBuildCatalog(){
        if(catalogLoading)return;catalogLoading=true;
        new SwingWorker<List<BuildCatalog.Build>,Void>(){protected List<BuildCatalog.Build> doInBackground() throws Exception{return buildService.fetch(settings);}
            // Only the home and builds pages depend on the catalog, so only they are rebuilt when
            // it arrives.
            @Override protected void done(){catalogLoading=false;try{onlineBuilds=get();if(!onlineBuilds.isEmpty()&&selectedBuild()==null)chooseBuild(onlineBuilds.get(0),false);footer.setText("●  Каталог PIV: "+onlineBuilds.size()+" сборок");}catch(Exception e){footer.setText("●  Не удалось загрузить каталог: "+oneLine(e.getMessage()));onlineBuilds=List.of();} if(section.equals("Главная")||section.equals("Сборки")) navigate(section);}}.execute();
    }

    /**
     * Refused while a task runs or the game is alive, because the managers below are swapped out
     * for another build's directory. The selection is saved first. Then paths, mods, appearance
     * and installer are recreated together so they all point at the same build.
     */
    void chooseBuild(BuildCatalog.Build build, boolean navigateHome){
        if(busy||(minecraftProcess!=null&&minecraftProcess.isAlive())){footer.setText("●  Нельзя менять сборку во время игры или установки.");return;}
        try{
            settings.selectedBuild=build.id(); settings.save(basePaths);
            paths=new LocalPaths(basePaths.root,build.id()); paths.ensure(); mods=new ModManager(paths); appearance=new AppearanceManager(paths); installer=new MinecraftInstaller(paths);
            footer.setText("●  Выбрана сборка: "+build.name()); if(navigateHome)navigate("Главная");
        }catch(Exception exception){error(exception);}
    }

    /**
     * With an empty catalog this starts a refresh instead of showing an empty menu.
     */
    private void showBuildMenu(JButton anchor){
        if(onlineBuilds.isEmpty()){refreshBuildCatalog();return;}
        JPopupMenu menu=new JPopupMenu();menu.setBackground(CARD);menu.setBorder(new LineBorder(BORDER));
        for(BuildCatalog.Build build:onlineBuilds){JButton item=button((build.id().equals(settings.selectedBuild)?"● ":"  ")+build.name(),build.id().equals(settings.selectedBuild)?RED:CARD,LIGHT);item.setHorizontalAlignment(SwingConstants.LEFT);item.addActionListener(e->{menu.setVisible(false);chooseBuild(build,true);});menu.add(item);}
        menu.show(anchor,0,anchor.getHeight());
    }
    private void stat(JPanel parent,String value,String caption){JPanel b=box();b.setLayout(new BoxLayout(b,BoxLayout.Y_AXIS));JLabel top=label(value,21,Font.BOLD,LIGHT);top.setAlignmentX(CENTER_ALIGNMENT);b.add(top);b.add(Box.createVerticalStrut(6));JLabel low=label(caption,11,Font.PLAIN,MUTED);low.setAlignmentX(CENTER_ALIGNMENT);b.add(low);parent.add(b);}
    final class Hero extends JPanel { Hero(){setOpaque(false);setBorder(new LineBorder(BORDER,1,true));}
        @Override protected void paintComponent(Graphics graphics) {super.paintComponent(graphics);Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);int w=getWidth(),h=getHeight();g.setColor(CARD);g.fillRoundRect(0,0,w,h,17,17);if(banner!=null){int iw=banner.getWidth(null),ih=banner.getHeight(null);double s=Math.max(w/(double)iw,h/(double)ih);int dw=(int)(iw*s),dh=(int)(ih*s);g.drawImage(banner,(w-dw)/2,(h-dh)/2,dw,dh,null);}g.setPaint(new GradientPaint(0,0,new Color(8,10,18,15),0,h,new Color(8,10,18,248)));g.fillRoundRect(0,0,w,h,17,17);g.setPaint(new RadialGradientPaint(w-40,35,250,new float[]{0,1},new Color[]{new Color(225,53,94,45),new Color(225,53,94,0)}));g.fillRoundRect(0,0,w,h,17,17);g.setColor(RED);g.fillRoundRect(25,22,173,24,11,11);g.setFont(font(10,Font.BOLD));g.setColor(Color.WHITE);g.drawString("PIV NETWORK  /  CINEMATIC EDITION",37,38);g.setFont(font(11,Font.BOLD));g.setColor(new Color(243,215,225));g.drawString("MINECRAFT 1.20.1  /  FORGE",28,h-87);g.setFont(font(34,Font.BOLD));g.setColor(Color.WHITE);g.drawString("Твой мир. Твои правила.",28,h-45);g.setFont(font(13,Font.PLAIN));g.setColor(new Color(210,213,227));g.drawString("Выбери сборку и начинай приключение в PIV Network.",29,h-20);g.dispose();}}

    /**
     * The returned text becomes the result shown in the footer or popup.
     */
    interface Work {String execute() throws Exception;}
    private JComponent appearancePage() {
        Vertical body=column();
        heading(body,"PIV APPEARANCE / CLOUD SYNC","Внешность игрока","Скин, плащ и элитры синхронизируются с PIV ID и модом ZERRI.");
        JPanel cloudBox=box();cloudBox.setLayout(new BorderLayout(12,0));cloudBox.add(label(this.cloud.linked()?"●  PIV Appearance Cloud подключён":"○  Чтобы синхронизировать текстуры, войди в PIV ID",13,Font.BOLD,this.cloud.linked()?GREEN:MUTED),BorderLayout.CENTER);JButton sync=button(this.cloud.linked()?"Получить из облака":"Подключить PIV ID",new Color(55,70,91),LIGHT);sync.addActionListener(e->{if(this.cloud.linked())syncCloud();else navigate("PIV ID");});cloudBox.add(sync,BorderLayout.EAST);cloudBox.setMaximumSize(new Dimension(Integer.MAX_VALUE,78));body.put(cloudBox);body.addGap(14);
        JPanel folder=box();folder.setLayout(new BorderLayout(15,0));Vertical folderText=new Vertical();folderText.put(label("Локальное хранилище PIV Appearance",17,Font.BOLD,LIGHT));folderText.addGap(6);folderText.put(label("Выбери PNG с компьютера. Имя файла менять не требуется.",12,Font.PLAIN,MUTED));folderText.addGap(5);JLabel folderPath=label("Папка: "+appearance.directory(),11,Font.PLAIN,MUTED);folderPath.setToolTipText(appearance.directory().toString());folderText.put(folderPath);folder.add(folderText,BorderLayout.CENTER);JButton openFolder=button("Открыть папку",new Color(44,53,70),LIGHT);openFolder.addActionListener(e->openFolder(appearance.directory()));folder.add(openFolder,BorderLayout.EAST);
        folder.setMaximumSize(new Dimension(Integer.MAX_VALUE,135));body.put(folder);body.addGap(17);
        for(AppearanceManager.Kind kind:AppearanceManager.Kind.values()){body.put(appearanceCard(kind));body.addGap(11);}
        // If the arm model cannot be read, the page shows normal arms as selected.
        JPanel model=box();model.setLayout(new BorderLayout(16,0));Vertical modelText=new Vertical();modelText.put(label("Модель рук",18,Font.BOLD,LIGHT));modelText.addGap(7);modelText.put(label("Обычные (Стив) или тонкие (Алекс): выбирай под развёртку скина.",12,Font.PLAIN,MUTED));modelText.addGap(5);modelText.put(label("Тип рук сохраняется в model.txt и передаётся другим игрокам.",11,Font.PLAIN,MUTED));model.add(modelText,BorderLayout.CENTER);JPanel modelButtons=leftFlow();boolean slim=false;try{slim=appearance.isSlim();}catch(IOException exception){}JButton normal=button("Обычные",slim?new Color(44,53,70):RED,LIGHT);JButton slimButton=button("Тонкие",slim?RED:new Color(44,53,70),LIGHT);normal.addActionListener(e->saveArmModel(false));slimButton.addActionListener(e->saveArmModel(true));modelButtons.add(normal);modelButtons.add(slimButton);model.add(modelButtons,BorderLayout.EAST);model.setMaximumSize(new Dimension(Integer.MAX_VALUE,135));body.put(model);body.addGap(15);
        JPanel hint=box();hint.setLayout(new BoxLayout(hint,BoxLayout.Y_AXIS));hint.add(label("Как это появится на сервере",16,Font.BOLD,LIGHT));hint.add(Box.createVerticalStrut(8));hint.add(label("Для передачи внешности другим игрокам требуется PIV Appearance v0.4.0 на клиенте и сервере.",12,Font.PLAIN,MUTED));hint.add(Box.createVerticalStrut(5));hint.add(label("Изменения начнут действовать после перезапуска игры и повторного подключения к серверу.",12,Font.PLAIN,MUTED));hint.add(Box.createVerticalStrut(5));hint.add(label("Выбранный PNG можно отправить в облако. Мод ZERRI по-прежнему передаёт текстуры через Forge.",11,Font.PLAIN,MUTED));hint.setMaximumSize(new Dimension(Integer.MAX_VALUE,140));body.put(hint);
        return body;
    }
    private JPanel appearanceCard(AppearanceManager.Kind kind) {
        // If reading the status fails, the card treats the texture as absent (exists false, size
        // 0).
        JPanel card=box();card.setLayout(new BorderLayout(18,0));AppearanceManager.Info info;try{info=appearance.status(kind);}catch(IOException exception){info=new AppearanceManager.Info(appearance.file(kind),false,0,0,0);}JLabel preview=new JLabel("PNG",SwingConstants.CENTER);preview.setFont(font(12,Font.BOLD));preview.setForeground(MUTED);preview.setOpaque(true);preview.setBackground(new Color(17,22,33));preview.setPreferredSize(new Dimension(105,90));
        // The preview is 96 px wide with the height kept in proportion and at least 1. For
        // example, a 64×32 image becomes 96×48.
        if(info.exists()&&info.width()>0){try{BufferedImage image=appearance.thumbnail(kind);if(image!=null){Image scaled=image.getScaledInstance(96,Math.max(1,Math.round(96f*image.getHeight()/image.getWidth())),Image.SCALE_FAST);preview.setText("");preview.setIcon(new ImageIcon(scaled));}}catch(IOException ignored){}}card.add(preview,BorderLayout.WEST);
        // Sizes are shown in whole KB, truncated, so 1500 bytes reads as 1 КБ.
        Vertical text=new Vertical();text.put(label(kind.title,19,Font.BOLD,LIGHT));text.addGap(9);text.put(label(!info.exists()?"Пока не выбран":info.width()==0?"Файл повреждён или не подходит":"Установлен: "+info.width()+"×"+info.height()+" · "+(info.bytes()/1024)+" КБ",13,Font.PLAIN,info.exists()&&info.width()>0?GREEN:MUTED));text.addGap(5);text.put(label("В игре: "+kind.filename,12,Font.PLAIN,MUTED));card.add(text,BorderLayout.CENTER);
        JPanel actions=new JPanel();actions.setOpaque(false);actions.setLayout(new BoxLayout(actions,BoxLayout.Y_AXIS));JButton replace=button(info.exists()?"Заменить PNG":"Выбрать PNG",RED,Color.WHITE);replace.setAlignmentX(CENTER_ALIGNMENT);replace.addActionListener(e->chooseAppearance(kind));actions.add(replace);actions.add(Box.createVerticalStrut(7));
        if(info.exists()&&cloud.linked()){JButton upload=button("В облако",new Color(53,82,94),LIGHT);upload.setAlignmentX(CENTER_ALIGNMENT);upload.addActionListener(e->uploadCloud(kind));actions.add(upload);actions.add(Box.createVerticalStrut(7));}JButton delete=button("Удалить",new Color(43,51,67),LIGHT);delete.setAlignmentX(CENTER_ALIGNMENT);delete.setEnabled(info.exists());delete.addActionListener(e->removeAppearance(kind));actions.add(delete);card.add(actions,BorderLayout.EAST);card.setMaximumSize(new Dimension(Integer.MAX_VALUE,146));return card;
    }
    private void chooseAppearance(AppearanceManager.Kind kind) {
        JFileChooser chooser=new JFileChooser();chooser.setDialogTitle("Выбери PNG — "+kind.title.toLowerCase(java.util.Locale.ROOT));chooser.setFileFilter(new FileNameExtensionFilter("Изображения PNG (*.png)","png"));chooser.setAcceptAllFileFilterUsed(false);if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return;Path source=chooser.getSelectedFile().toPath();
        // The candidate is inspected before any prompt, so an unusable PNG fails before the user
        // is asked anything. Confirmation is asked only when a file already exists. A linked
        // account uploads the import right away.
        try{AppearanceManager.Info candidate=AppearanceManager.inspect(source,kind);if(Files.exists(appearance.file(kind))&&JOptionPane.showConfirmDialog(this,"Заменить текущий "+kind.title.toLowerCase(java.util.Locale.ROOT)+"?\nВыбран: "+source.getFileName()+" ("+candidate.width()+"×"+candidate.height()+")\nСтарая версия будет сохранена как "+kind.filename+".bak",  "Замена текстуры",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION)return;AppearanceManager.Info saved=appearance.importPng(kind,source);footer.setText("●  "+kind.title+" загружен: "+saved.width()+"×"+saved.height()+". Перезапусти игру.");navigate("Внешность");if(cloud.linked())uploadCloud(kind);}catch(Exception exception){error(exception);}    }
    private void removeAppearance(AppearanceManager.Kind kind) {
        if(JOptionPane.showConfirmDialog(this,"Удалить "+kind.filename+" из PIV Appearance?","Удаление текстуры",JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION)return;
        // The local file is removed first. The cloud copy is then deleted as a background task
        // without a result popup.
        try{appearance.delete(kind);footer.setText("●  Файл "+kind.filename+" удалён. Перезапусти игру.");navigate("Внешность");if(cloud.linked()){runTask("Удаление облачной текстуры",()->{cloud.remove(kind);return "Удалено из PIV Cloud";},() -> {},false);}}catch(IOException exception){error(exception);}    }
    private void saveArmModel(boolean slim) {
        // The local model file is written first. The cloud copy is updated only for a linked
        // account.
        try{appearance.setSlim(slim);footer.setText("●  Модель рук: "+(slim?"тонкие":"обычные")+". Перезапусти игру.");navigate("Внешность");if(cloud.linked())runTask("Сохранение модели в облаке",()->{cloud.setModel(slim);return "Модель рук сохранена в PIV Cloud";},() -> {},false);}catch(IOException exception){error(exception);}    }

    /**
     * Any pivui-*.jar in the selected build's runtime mods counts as installed. A missing folder
     * or a read error counts as not installed.
     */
    private boolean hasInstalledPivUi() {
        if(!Files.isDirectory(paths.runtimeMods))return false;
        try(DirectoryStream<Path> stream=Files.newDirectoryStream(paths.runtimeMods,"pivui-*.jar")){return stream.iterator().hasNext();}catch(IOException exception){return false;}
    }
    private JComponent addons() {
        Vertical body=column();heading(body,"ТВОЙ КЛИЕНТ","Клиентские дополнения","Шейдеры, ресурспаки и личные моды — отдельно от обязательной сборки PIV.");
        JPanel ui=box();ui.setLayout(new BorderLayout(12,0));Vertical uiText=new Vertical();uiText.put(label("PIV UI  /  КАСТОМНОЕ МЕНЮ",17,Font.BOLD,LIGHT));uiText.addGap(8);uiText.put(label(hasInstalledPivUi()?"● Установлено в текущей сборке":"○ Пока не найдено в mods выбранной сборки",12,Font.PLAIN,hasInstalledPivUi()?GREEN:MUTED));uiText.addGap(5);uiText.put(label("Пять кнопок в Minecraft, ESC-меню и фирменный HUD.",11,Font.PLAIN,MUTED));ui.add(uiText,BorderLayout.CENTER);JButton catalog=button("Каталог сборок",new Color(69,42,71),LIGHT);catalog.addActionListener(e->navigate("Сборки"));ui.add(catalog,BorderLayout.EAST);ui.setMaximumSize(new Dimension(Integer.MAX_VALUE,125));body.put(ui);body.addGap(14);
        JPanel cards=new JPanel(new GridLayout(1,3,12,0));cards.setOpaque(false);addAddonCard(cards,"Шейдеры","ZIP-файлы в папке shaderpacks",paths.shaders);addAddonCard(cards,"Ресурспаки","ZIP-файлы в папке resourcepacks",paths.resources);addAddonCard(cards,"Моды","Личные файлы .jar",paths.userMods);cards.setMaximumSize(new Dimension(Integer.MAX_VALUE,154));body.put(cards);body.addGap(24);
        body.put(label("Мои моды",24,Font.BOLD,LIGHT));body.addGap(12);
        DefaultListModel<String> model=new DefaultListModel<>();JList<String> list=new JList<>(model);list.setFont(font(13,Font.PLAIN));list.setBackground(CARD);list.setForeground(LIGHT);list.setSelectionBackground(new Color(66,79,104));list.setFixedCellHeight(32);list.setBorder(new EmptyBorder(10,10,10,10));JScrollPane scroll=new JScrollPane(list);scroll.setBorder(new LineBorder(BORDER,1,true));scroll.setPreferredSize(new Dimension(850,190));scroll.setMaximumSize(new Dimension(Integer.MAX_VALUE,190));body.put(scroll);body.addGap(13);
        JPanel row=leftFlow();JButton refresh=button("Обновить список",CARD,LIGHT),toggle=button("Включить / выключить",CARD,LIGHT),stage=button("Подготовить моды",RED,Color.WHITE),imp=button("Импорт ZIP сборки",CARD,LIGHT);
        // Each list entry starts with a three-character marker, "●  " or "○  ", and the toggle
        // action strips exactly three characters to get the file name back. Any change to the
        // marker text must keep its length at three.
        Runnable reload=() -> {model.clear();try{for(ModManager.UserMod mod:mods.list())model.addElement((mod.enabled()?"●  ":"○  ")+mod.filename());}catch(IOException exception){error(exception);}};
        // The ZIP import runs on a worker thread, so the list reload is posted back to the event
        // thread.
        refresh.addActionListener(e->reload.run());toggle.addActionListener(e->{String selected=list.getSelectedValue();if(selected==null)return;try{mods.toggle(selected.substring(3));reload.run();}catch(Exception exception){error(exception);}});stage.addActionListener(e->runTask("Подготовка Forge mods",()->{ModManager.StageResult result=mods.stage();return "Обязательных: "+result.managed()+", пользовательских: "+result.user()+", удалено старых: "+result.removed()+"\n"+String.join("\n",result.warnings());}));imp.addActionListener(e->{JFileChooser chooser=new JFileChooser();chooser.setDialogTitle("Выбери клиентский mods.zip");if(chooser.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION)return;Path file=chooser.getSelectedFile().toPath();runTask("Импорт клиентской сборки",()->{ModManager.ImportResult result=mods.importZip(file);ModManager.StageResult staged=mods.stage();SwingUtilities.invokeLater(reload);return "Импортировано: "+result.imported()+"\nУже были в сборке: "+result.skipped()+"\nИсключены TL Skin: "+result.excluded()+"\nПодготовлено для Forge: "+(staged.managed()+staged.user())+"\n"+String.join("\n",staged.warnings());});});
        row.add(refresh);row.add(toggle);row.add(imp);row.add(stage);body.put(row);body.addGap(18);JPanel notes=box();notes.setLayout(new BoxLayout(notes,BoxLayout.Y_AXIS));notes.add(label("Как работают пользовательские моды",16,Font.BOLD,LIGHT));notes.add(Box.createVerticalStrut(10));notes.add(label("В папку game/mods копируются обязательные и включённые пользовательские JAR.",12,Font.PLAIN,MUTED));notes.add(Box.createVerticalStrut(5));notes.add(label("Чужие или изменённые вручную файлы не удаляются и не перезаписываются.",12,Font.PLAIN,MUTED));notes.setMaximumSize(new Dimension(Integer.MAX_VALUE,130));body.put(notes);reload.run();return body;
    }
    private void addAddonCard(JPanel parent,String title,String description,Path path){JPanel card=box();card.setLayout(new BorderLayout(0,10));Vertical text=new Vertical();text.put(label(title,17,Font.BOLD,LIGHT));text.addGap(12);text.put(label(description,11,Font.PLAIN,MUTED));card.add(text,BorderLayout.CENTER);JButton open=button("Открыть папку",new Color(44,53,70),LIGHT);open.addActionListener(e->openFolder(path));card.add(open,BorderLayout.SOUTH);parent.add(card);}
    private JComponent settingsPage() {
        Vertical body=column();heading(body,"КОНТРОЛЬ КЛИЕНТА","Настройки","Профиль PIV, диагностика Java и установка Minecraft в отдельную папку.");
        JPanel profile=box();profile.setLayout(new BoxLayout(profile,BoxLayout.Y_AXIS));profile.add(label("PIV Network · локальный профиль",18,Font.BOLD,LIGHT));profile.add(Box.createVerticalStrut(6));profile.add(label("Ник и PIV ID не являются доказательством доступа: разрешение задаётся whitelist сервера.",12,Font.PLAIN,MUTED));profile.add(Box.createVerticalStrut(16));
        // The health check uses the address typed in the field, not the saved one. It allows 8 s
        // to connect and 10 s for the request, and passes only on HTTP 200 with a JSON status of
        // "ok".
        JPanel fields=new JPanel(new GridLayout(2,2,10,6));fields.setOpaque(false);fields.add(label("Minecraft-ник",12,Font.BOLD,REDHOVER));fields.add(label("Адрес PIV Network",12,Font.BOLD,REDHOVER));JTextField nick=new JTextField(settings.nickname),portal=new JTextField(settings.portal);configureInput(nick);configureInput(portal);nick.setToolTipText("Введи свой Minecraft-ник (3–16 символов)");fields.add(nick);fields.add(portal);profile.add(fields);profile.add(Box.createVerticalStrut(10));JPanel row=leftFlow();JButton save=button("Сохранить профиль",RED,Color.WHITE),site=button("Открыть PIV Network",CARD,LIGHT),report=button("Проверить сайт",CARD,LIGHT);save.addActionListener(e->{String oldNick=settings.nickname,oldPortal=settings.portal;try{settings.nickname=nick.getText().trim();settings.portal=portal.getText().trim();settings.save(paths);footer.setText("●  Профиль сохранён. Права доступа сервер ещё не подтверждал.");JOptionPane.showMessageDialog(this,"Настройки сохранены","PIV Launcher",JOptionPane.INFORMATION_MESSAGE);}catch(Exception exception){settings.nickname=oldNick;settings.portal=oldPortal;error(exception);}});site.addActionListener(e->openPortal());report.addActionListener(e->runTask("Проверка PIV Network",()->{URI target=Settings.validatePortal(portal.getText()).resolve("/api/health");HttpResponse<String> response=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build().send(HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(10)).GET().build(),HttpResponse.BodyHandlers.ofString());if(response.statusCode()!=200)throw new IOException("PIV Network ответил HTTP "+response.statusCode());if(!"ok".equals(Json.obj(Json.parse(response.body())).get("status")))throw new IOException("Сайт вернул неожиданный статус");return "PIV Network отвечает (API /api/health). Это НЕ проверка аккаунта и НЕ подтверждение пропуска.";}));row.add(save);row.add(site);row.add(report);profile.add(row);profile.setMaximumSize(new Dimension(Integer.MAX_VALUE,245));body.put(profile);body.addGap(15);
        JPanel java=box();java.setLayout(new BorderLayout(10,8));Vertical jt=new Vertical();jt.put(label("Java для Minecraft",18,Font.BOLD,LIGHT));jt.addGap(7);jt.put(label("Minecraft Forge 1.20.1 использует Java 17. Проверка не меняет системную Java.",12,Font.PLAIN,MUTED));java.add(jt,BorderLayout.CENTER);JButton check=button("Проверить Java 17",new Color(48,58,77),LIGHT);check.addActionListener(e->runTask("Java 17",()->JavaProbe.check(paths).message()));java.add(check,BorderLayout.EAST);java.setMaximumSize(new Dimension(Integer.MAX_VALUE,118));body.put(java);body.addGap(15);
        // When the page is rebuilt during a task, the progress label starts with the current task
        // name and progress instead of a blank line.
        JPanel install=box();install.setLayout(new BoxLayout(install,BoxLayout.Y_AXIS));install.add(label("Minecraft 1.20.1 + Forge",18,Font.BOLD,LIGHT));install.add(Box.createVerticalStrut(8));install.add(label("Официальные файлы Mojang и Forge устанавливаются в отдельную папку PIV.",12,Font.PLAIN,MUTED));install.add(Box.createVerticalStrut(9));installStateLabel=label("Проверка…",12,Font.PLAIN,MUTED);install.add(installStateLabel);install.add(Box.createVerticalStrut(13));JPanel ir=leftFlow();JButton vanilla=button("Установить Minecraft 1.20.1",RED,Color.WHITE),forge=button("Установить Forge 47.4.10",CARD,LIGHT),verify=button("Проверить файлы",CARD,LIGHT);ir.add(vanilla);ir.add(forge);ir.add(verify);install.add(ir);install.add(Box.createVerticalStrut(10));installProgressLabel=label(busy?("◌ "+activeTaskName+": "+progressText):progressText,12,Font.PLAIN,GREEN);install.add(installProgressLabel);Runnable refreshState=()->{MinecraftInstaller.Status state=installer.status();installStateLabel.setText(state.forge()?"Minecraft 1.20.1 и Forge установлены.":state.vanilla()?"Minecraft установлен. Forge не установлен.":"Minecraft пока не установлен.");};
        // Installs report only to the footer; the file check also shows its full result in a
        // popup.
        vanilla.addActionListener(e->runTask("Установка Minecraft 1.20.1",()->{installer.installVanilla(this::showProgress);return "Minecraft 1.20.1 установлен. Теперь можно установить Forge.";},this::refreshInstallationState,false));forge.addActionListener(e->runTask("Установка Forge",()->{installer.installForge(this::showProgress);return "Forge 47.4.10 установлен.";},this::refreshInstallationState,false));verify.addActionListener(e->runTask("Проверка файлов Minecraft и Forge",()->new InstallationVerifier(paths).verify(this::showProgress).message(),this::refreshInstallationState,true));refreshState.run();install.setMaximumSize(new Dimension(Integer.MAX_VALUE,200));body.put(install);body.addGap(15);
        JPanel ram=box();ram.setLayout(new BorderLayout(10,0));Vertical mt=new Vertical();mt.put(label("Оперативная память",18,Font.BOLD,LIGHT));mt.addGap(8);mt.put(label("Сколько RAM выделить Minecraft при запуске.",12,Font.PLAIN,MUTED));ram.add(mt,BorderLayout.CENTER);JButton value=button(settings.ram+" ГБ  ▾",new Color(22,29,42),LIGHT);value.setPreferredSize(new Dimension(136,46));value.addActionListener(e->showRamMenu(value));ram.add(value,BorderLayout.EAST);ram.setMaximumSize(new Dimension(Integer.MAX_VALUE,115));body.put(ram);body.addGap(15);
        JPanel dir=box();dir.setLayout(new BorderLayout(10,0));Vertical dt=new Vertical();dt.put(label("Локальные файлы клиента",18,Font.BOLD,LIGHT));dt.addGap(6);dt.put(label(paths.game.toString(),11,Font.PLAIN,MUTED));dir.add(dt,BorderLayout.CENTER);JPanel dirButtons=leftFlow();JButton open=button("Открыть папку игры",CARD,LIGHT);open.addActionListener(e->openFolder(paths.game));dirButtons.add(open);JButton gameLog=button("Журнал игры",CARD,LIGHT);gameLog.addActionListener(e->openGameLog());dirButtons.add(gameLog);dir.add(dirButtons,BorderLayout.EAST);dir.setMaximumSize(new Dimension(Integer.MAX_VALUE,106));body.put(dir);return body;
    }
    /**
     * Nine fixed sizes fill the 3×3 grid. The x offset right-aligns a menu wider than the button:
     * a 136 px button with a 200 px menu gives x = -64.
     */
    private void showRamMenu(JButton anchor){JPopupMenu menu=new JPopupMenu();menu.setBorder(new LineBorder(BORDER));menu.setBackground(CARD);JPanel grid=new JPanel(new GridLayout(3,3,5,5));grid.setBackground(CARD);grid.setBorder(new EmptyBorder(7,7,7,7));for(int value:new int[]{2,4,6,8,10,12,16,24,32}){JButton option=button(value+" ГБ",value==settings.ram?RED:new Color(35,44,60),LIGHT);option.addActionListener(e->{settings.ram=value;try{settings.save(paths);anchor.setText(value+" ГБ  ▾");footer.setText("●  Настройки RAM сохранены: "+value+" ГБ.");}catch(Exception exception){error(exception);}menu.setVisible(false);});grid.add(option);}menu.add(grid);menu.show(anchor,anchor.getWidth()-Math.max(anchor.getWidth(),menu.getPreferredSize().width),anchor.getHeight());}
    /**
     * Skipped when the label belongs to a settings page that is no longer on screen.
     */
    private void refreshInstallationState(){if(installStateLabel==null||!installStateLabel.isDisplayable())return;MinecraftInstaller.Status state=installer.status();installStateLabel.setText(state.forge()?"Minecraft 1.20.1 и Forge установлены.":state.vanilla()?"Minecraft установлен. Forge не установлен.":"Minecraft пока не установлен.");}
    /**
     * Takes the first "current / total" pair anywhere in the message. For example, "Загрузка 12 /
     * 40 файлов" gives {12, 40}. It returns null when there is no pair, when the total is zero, or
     * when current exceeds total, and the indicator then falls back to indeterminate.
     */
    private int[] parseProgressNumbers(String message) {
        if(message==null)return null;java.util.regex.Matcher m=java.util.regex.Pattern.compile("(\\d+)\\s*/\\s*(\\d+)").matcher(message);if(!m.find())return null;int current=Integer.parseInt(m.group(1)),maximum=Integer.parseInt(m.group(2));return maximum>0&&current>=0&&current<=maximum?new int[]{current,maximum}:null;
    }
    private void updateTaskIndicator(String message) {
        int[] numbers=parseProgressNumbers(message);
        if(numbers!=null){taskIndicator.setIndeterminate(false);taskIndicator.setMaximum(Math.max(1,numbers[1]));taskIndicator.setValue(numbers[0]);}else taskIndicator.setIndeterminate(true);taskIndicator.repaint();
    }
    /**
     * Keeps only the first line and caps it at 110 characters. Longer lines become 107 characters
     * plus an ellipsis. A null input gives an empty string.
     */
    private static String oneLine(String text){String line=text==null?"":text.split("\\R",2)[0];return line.length()>110?line.substring(0,107)+"…":line;}
    /**
     * Safe to call from any thread; all UI updates are posted to the event thread.
     */
    private void showProgress(String message){SwingUtilities.invokeLater(()->{progressText=oneLine(message);updateTaskIndicator(progressText);footer.setText("◌  "+activeTaskName+" — "+progressText);if(installProgressLabel!=null&&installProgressLabel.isDisplayable())installProgressLabel.setText("◌  "+progressText);});}
    private void configureInput(JTextField field){field.setBackground(new Color(15,21,32));field.setForeground(LIGHT);field.setCaretColor(LIGHT);field.setFont(font(14,Font.PLAIN));field.setBorder(new CompoundBorder(new LineBorder(BORDER),new EmptyBorder(10,10,10,10)));}
    private void openGameLog(){Path log=paths.game.resolve("logs/piv-game-latest.log");try{if(Files.isRegularFile(log))Desktop.getDesktop().open(log.toFile());else JOptionPane.showMessageDialog(this,"Игровой журнал ещё не создан. Сначала нажми «ИГРАТЬ».\n"+log);}catch(Exception exception){error(exception);}}
    /**
     * The directory is created first so the desktop open does not fail on a folder that does not
     * exist yet.
     */
    private void openFolder(Path path){try{Files.createDirectories(path);Desktop.getDesktop().open(path.toFile());}catch(Exception exception){error(exception);}}
    /**
     * validatePortal is called only for its exception. The absolute path "/" replaces whatever
     * path the portal address had.
     */
    void openSite(){try{Settings.validatePortal(settings.portal);Desktop.getDesktop().browse(URI.create(settings.portal).resolve("/"));}catch(Exception exception){error(exception);}}  
    void openPortal(){try{Settings.validatePortal(settings.portal);Desktop.getDesktop().browse(URI.create(settings.portal).resolve("/dashboard"));}catch(Exception exception){error(exception);}}    
    private void error(Exception exception){JOptionPane.showMessageDialog(this,exception.getMessage(),"PIV Launcher: ошибка",JOptionPane.ERROR_MESSAGE);}    
    private void runTask(String name,Work work){runTask(name,work,()->{},true);}
    private void runTask(String name,Work work,Runnable complete){runTask(name,work,complete,true);}
    /**
     * Only one task runs at a time. A second request while busy only shows a message. The work
     * runs off the event thread, done() runs back on it, and complete always runs in finally,
     * after either success or failure.
     */
    private void runTask(String name,Work work,Runnable complete,boolean popup){
        if(busy){JOptionPane.showMessageDialog(this,"Сейчас выполняется: "+activeTaskName+".\nПодожди завершения этой операции. Между вкладками можно переключаться,\nпрофиль и папки доступны. Прогресс виден внизу окна.","PIV Launcher — операция занята",JOptionPane.INFORMATION_MESSAGE);return;}
        // The parent is revalidated after the indicator becomes visible so the layout actually
        // makes room for it.
        busy=true;activeTaskName=name;progressText="Выполняется…";taskIndicator.setIndeterminate(true);taskIndicator.setVisible(true);taskIndicator.getParent().revalidate();footer.setText("◌  "+name+" — выполняется…");
        new SwingWorker<String,Void>(){protected String doInBackground()throws Exception{return work.execute();}
            // ExecutionException is unwrapped to its cause so the user sees the work's own
            // message. When the message is null the exception's toString is shown instead. With
            // popup false, the one-line result goes to the footer instead of a dialog.
            @Override protected void done(){busy=false;taskIndicator.setVisible(false);taskIndicator.getParent().revalidate();try{String result=get();progressText=oneLine(result);updateTaskIndicator(progressText);footer.setText("●  "+name+" — "+(popup?"выполнено.":progressText));if(installProgressLabel!=null&&installProgressLabel.isDisplayable())installProgressLabel.setText(progressText);if(popup)JOptionPane.showMessageDialog(App.this,result,name,JOptionPane.INFORMATION_MESSAGE);}catch(Exception exception){Throwable error=exception.getCause()==null?exception:exception.getCause();progressText="Ошибка: "+(error.getMessage()==null?error.toString():error.getMessage());updateTaskIndicator(progressText);footer.setText("●  Ошибка: "+name);if(installProgressLabel!=null&&installProgressLabel.isDisplayable())installProgressLabel.setText("Ошибка операции. Подробности во всплывающем окне.");JOptionPane.showMessageDialog(App.this,progressText,name+" — ошибка",JOptionPane.ERROR_MESSAGE);}finally{activeTaskName="";complete.run();}}}.execute();
    }
    private JComponent accountPage() {
        Vertical body=column();heading(body,"PIV ID / ЕДИНЫЙ АККАУНТ","Твой профиль PIV","Подтверждай вход только на portal.example — без ввода пароля в лаунчере.");
        JPanel account=box();account.setLayout(new BorderLayout(20,6));Vertical status=new Vertical();PivApiClient.Account info=cloud.account();
        if(cloud.linked()){status.put(label("●  АККАУНТ ПОДКЛЮЧЁН",11,Font.BOLD,GREEN));status.addGap(8);status.put(label(info.displayName(),27,Font.BOLD,LIGHT));status.addGap(9);status.put(label("Minecraft: "+info.minecraftNick(),15,Font.BOLD,MUTED));status.addGap(7);status.put(label("PIV ID: "+info.pivId(),11,Font.PLAIN,MUTED));status.addGap(8);status.put(label("●  PIV ID подключён · доступ контролирует whitelist",14,Font.BOLD,GREEN));}else{status.put(label("○  АККАУНТ НЕ ПОДКЛЮЧЁН",11,Font.BOLD,REDHOVER));status.addGap(8);status.put(label("Войди в PIV Network",25,Font.BOLD,LIGHT));status.addGap(8);status.put(label("Откроем сайт, покажем код и дождёмся подтверждения.",13,Font.PLAIN,MUTED));}account.add(status,BorderLayout.CENTER);account.add(avatarIcon(64),BorderLayout.WEST);
        JButton main=button(cloud.linked()?"Выйти из PIV ID":"Подключить лаунчер",cloud.linked()?new Color(54,64,82):RED,LIGHT);main.addActionListener(e->{if(cloud.linked())runTask("Выход из PIV ID",()->{cloud.unlink();return "Устройство отвязано";},()->navigate("PIV ID"),false);else connectAccount();});account.add(main,BorderLayout.EAST);account.setMaximumSize(new Dimension(Integer.MAX_VALUE,214));body.put(account);body.addGap(15);
        JPanel cloudBox=box();cloudBox.setLayout(new BorderLayout(15,0));Vertical ct=new Vertical();ct.put(label("PIV Appearance Cloud",18,Font.BOLD,LIGHT));ct.addGap(7);ct.put(label("Сайт хранит скин, плащ и элитры. Мод ZERRI использует локальную папку Minecraft.",12,Font.PLAIN,MUTED));cloudBox.add(ct,BorderLayout.CENTER);JButton sync=button("Синхронизировать",new Color(55,77,92),LIGHT);sync.setEnabled(cloud.linked());sync.addActionListener(e->syncCloud());cloudBox.add(sync,BorderLayout.EAST);cloudBox.setMaximumSize(new Dimension(Integer.MAX_VALUE,113));body.put(cloudBox);body.addGap(15);
        JPanel links=leftFlow();JButton cabinet=button("Личный кабинет на сайте ↗",new Color(48,59,80),LIGHT);cabinet.addActionListener(e->openPortal());links.add(cabinet);JButton skins=button("Внешность",new Color(48,59,80),LIGHT);skins.addActionListener(e->navigate("Внешность"));links.add(skins);JButton shop=button("Магазин пропусков ↗",new Color(48,59,80),LIGHT);shop.addActionListener(e->{try{Desktop.getDesktop().browse(Settings.validatePortal(settings.portal).resolve("/#pass"));}catch(Exception exception){error(exception);}});links.add(shop);if(cloud.linked()){JButton refresh=button("Обновить PIV ID",new Color(48,59,80),LIGHT);refresh.addActionListener(e->runTask("Проверка аккаунта",()->{cloud.refreshAccount();return "Аккаунт обновлён. Доступ определяется whitelist Minecraft-сервера";},()->navigate("PIV ID"),false));links.add(refresh);}body.put(links);body.addGap(23);body.put(label("Вход сохраняется в Windows DPAPI до 30 дней; токены обновляются без повторного ввода пароля.",12,Font.PLAIN,MUTED));body.addGap(7);body.put(label("PIV ID не заменяет лицензионную авторизацию Minecraft. Игровой сервер проверяется отдельно.",12,Font.PLAIN,MUTED));return body;
    }
    private void connectAccount() {
        // The flag ignores repeated clicks while a code is being requested. Failures are rewrapped
        // so the dialog shows the root cause's message.
        if(linkInProgress)return;linkInProgress=true;footer.setText("◌  Получаем код подключения PIV ID…");new SwingWorker<PivApiClient.Link,Void>(){protected PivApiClient.Link doInBackground()throws Exception{return cloud.beginLink();}@Override protected void done(){linkInProgress=false;try{showConnectDialog(get());}catch(Exception exception){Throwable root=exception.getCause()==null?exception:exception.getCause();error(new IOException(root.getMessage(),root));}}}.execute();
    }
    private void showConnectDialog(PivApiClient.Link link) {
        JDialog dialog=new JDialog(this,"PIV ID · подключение",false);dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);JPanel root=new JPanel();root.setLayout(new BoxLayout(root,BoxLayout.Y_AXIS));root.setBackground(CARD);root.setBorder(new EmptyBorder(24,30,25,30));JLabel title=label("Подтверди вход на сайте",22,Font.BOLD,LIGHT);title.setAlignmentX(CENTER_ALIGNMENT);root.add(title);root.add(Box.createVerticalStrut(9));JLabel hint=label("Сверь этот код с кодом в браузере",13,Font.PLAIN,MUTED);hint.setAlignmentX(CENTER_ALIGNMENT);root.add(hint);root.add(Box.createVerticalStrut(20));JLabel code=label(link.userCode(),37,Font.BOLD,LIGHT);code.setAlignmentX(CENTER_ALIGNMENT);root.add(code);root.add(Box.createVerticalStrut(20));JButton open=button("Открыть сайт PIV Network ↗",RED,LIGHT);open.setAlignmentX(CENTER_ALIGNMENT);open.addActionListener(e->{try{Desktop.getDesktop().browse(link.verificationUri());}catch(Exception exception){error(exception);}});root.add(open);root.add(Box.createVerticalStrut(16));JLabel state=label("Ожидаем подтверждения…",12,Font.PLAIN,MUTED);state.setAlignmentX(CENTER_ALIGNMENT);root.add(state);dialog.setContentPane(root);dialog.pack();dialog.setMinimumSize(new Dimension(495,285));dialog.setLocationRelativeTo(this);
        // Polls until the code's expiresIn deadline passes, sleeping link.interval() seconds
        // between attempts. Cancelling from the dialog interrupts the sleep. A null account means
        // the user has not confirmed yet, and reaching the deadline ends the poll with an expiry
        // error.
        SwingWorker<PivApiClient.Account,Void> poll=new SwingWorker<>(){protected PivApiClient.Account doInBackground()throws Exception{long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(link.expiresIn());while(!isCancelled()&&System.nanoTime()<deadline){PivApiClient.Account account=cloud.poll(link);if(account!=null)return account;Thread.sleep(link.interval()*1000L);}throw new IOException("Срок действия кода закончился. Запроси новый.");}@Override protected void done(){if(!dialog.isDisplayable())return;try{PivApiClient.Account account=get();settings.nickname=account.minecraftNick();settings.save(paths);dialog.dispose();footer.setText("●  PIV ID подключён: "+account.displayName());navigate("PIV ID");syncCloud();}catch(CancellationException ignored){}catch(Exception exception){Throwable root=exception.getCause()==null?exception:exception.getCause();state.setText("Ошибка: "+oneLine(root.getMessage()));}}};
        // The listener is attached before the poll starts, so closing the dialog always cancels
        // it. The dialog is non-modal, so setVisible returns at once and polling runs while it is
        // open.
        dialog.addWindowListener(new WindowAdapter(){@Override public void windowClosed(WindowEvent event){poll.cancel(true);}});dialog.setVisible(true);poll.execute();
    }
    private void uploadCloud(AppearanceManager.Kind kind) {
        if(!cloud.linked()){navigate("PIV ID");return;}runTask("Загрузка "+kind.title+" в PIV Cloud",()->{cloud.upload(kind,appearance.file(kind));return kind.title+" сохранён в облаке PIV ID";},()->{},false);
    }
    private void syncCloud() {
        if(!cloud.linked()){navigate("PIV ID");return;}runTask("Синхронизация PIV Appearance",()->{int changed=cloud.downloadAppearance(appearance);return changed==0?"Внешность актуальна":"Загружено файлов: "+changed+". В игре обновится после подключения.";},()->{if(section.equals("Внешность"))navigate("Внешность");},false);
    }
    /**
     * Checks run in a fixed order: a running task, then an already running game, then a linked PIV
     * ID, then a selected build present in the catalog. Each failure returns before any work is
     * queued.
     */
    void launchGame(){if(busy){footer.setText("●  Сейчас выполняется: "+activeTaskName+". Дождись завершения.");return;}if(minecraftProcess!=null&&minecraftProcess.isAlive()){footer.setText("●  Minecraft уже открыт. Второй экземпляр не запускаем.");return;}if(!cloud.linked()){JOptionPane.showMessageDialog(this,"Для запуска сначала привяжи PIV ID через браузер.");navigate("PIV ID");return;}BuildCatalog.Build build=selectedBuild();if(build==null){JOptionPane.showMessageDialog(this,"Список сборок пока недоступен. Обнови каталог и попробуй снова.");return;}
        runTask("Подготовка сборки "+build.name(),()->{
            // Fetches the catalog again instead of trusting the cached entry, so the file list
            // used for syncing is current. If the build has vanished from the site, the launch
            // fails here before anything is installed.
            showProgress("Проверяем актуальную сборку на portal.example…");BuildCatalog.Build fresh=buildService.fetch(settings).stream().filter(item->item.id().equals(build.id())).findFirst().orElseThrow(()->new IOException("Сборка удалена с сайта. Обнови каталог."));
            // The nickname always comes from the freshly refreshed account. It is checked with
            // validNick and saved under the base paths before the game starts.
            PivApiClient.Account account=cloud.refreshAccount();if(!Settings.validNick(account.minecraftNick()))throw new IOException("Некорректный Minecraft-ник в PIV ID");settings.nickname=account.minecraftNick();settings.save(basePaths);
            if(!installer.status().vanilla()){showProgress("Установка официального Minecraft "+build.minecraft());installer.installVanilla(this::showProgress);}if(!installer.status().forge()){showProgress("Установка Forge "+build.forge());installer.installForge(this::showProgress);}
            // If verification throws, or reports any broken file, Minecraft and Forge are both
            // reinstalled and then verified again. Launch is aborted only when the second check
            // still finds broken files.
            showProgress("Проверяем целостность Minecraft и Forge…");InstallationVerifier.Result verification=null;try{verification=new InstallationVerifier(paths).verify(this::showProgress);}catch(IOException|RuntimeException exception){showProgress("Игровые метаданные повреждены. Повторяем официальную установку…");}if(verification==null||verification.broken()>0){showProgress("Восстанавливаем отсутствующие или повреждённые файлы Minecraft…");installer.installVanilla(this::showProgress);showProgress("Восстанавливаем Forge 47.4.10…");installer.installForge(this::showProgress);InstallationVerifier.Result repaired=new InstallationVerifier(paths).verify(this::showProgress);if(repaired.broken()>0)throw new IOException("После восстановления остались повреждённые файлы Minecraft/Forge: "+repaired.broken()+". Проверь игровую папку и журнал Forge.");}
            // A sync that had to preserve hand-edited files aborts the launch instead of starting
            // with a mixed mod set. Staging runs only after the sync, so the game's mods folder
            // reflects the downloaded files.
            BuildCatalog.SyncResult sync=buildService.sync(settings,fresh,paths,this::showProgress);if(sync.preserved()>0)throw new IOException("Некоторые файлы были изменены вручную и сохранены: "+sync.preserved()+". Проверь журнал/папку модов.");ModManager.StageResult staged=mods.stage();MinecraftServersDat.ensure(paths.game,build.serverName(),build.serverAddress());
            // minecraftProcess is assigned from the worker thread, which is why the field is
            // volatile. Launcher output lines starting with "ERROR:" open a scrollable error
            // dialog; every other line only updates the footer.
            showProgress("Обновлено файлов: "+sync.downloaded()+", модов: "+staged.managed());cloud.downloadAppearance(appearance);GameLauncher.LaunchResult launched=new GameLauncher(paths).start(settings,message->SwingUtilities.invokeLater(()->{if(message.startsWith("ERROR:")){footer.setText("●  Ошибка запуска Minecraft — см. журнал игры");JTextArea area=new JTextArea(message,16,76);area.setEditable(false);area.setCaretPosition(0);JOptionPane.showMessageDialog(this,new JScrollPane(area),"Minecraft — ошибка запуска",JOptionPane.ERROR_MESSAGE);}else footer.setText("●  "+message);}));minecraftProcess=launched.process();return "Сборка "+build.name()+" запущена (PID "+launched.process().pid()+").";},()->{},false);
    }
}
