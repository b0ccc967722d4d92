/*
 * Fetches a JSON catalog of modpack builds from the portal, checks every field, path, size and
 * hash, and syncs a chosen build's files into local game folders. fetch returns immutable Build
 * records, and sync consumes them. sync compares on-disk SHA-256 hashes against both the catalog
 * and a properties file holding the hashes of files it last deployed. It downloads only missing or
 * stale files and deletes managed files that were dropped from the build. That properties file is
 * the state shared between runs: it is read at the start of sync and rewritten at its end.
 */
package piv.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

public final class BuildCatalog {
  /**
   * The sha256 is 64 lowercase hex characters and the size is in bytes; both are checked against
   * every download.
   */
  public record PackFile(String path, long size, String sha256) {}
  /**
   * toString returns only the name, so anything that prints a Build shows its display name.
   */
  public record Build(String id, String name, String description, String minecraft, String forge,
      String serverName, String serverAddress, List<PackFile> files){ public String toString(){ return name; } }
  public record SyncResult(int downloaded, int upToDate, int preserved, List<String> warnings){}
  /**
   * Redirects are not followed, so a 3xx reply fails the status-200 checks in fetch and sync
   * rather than reaching another host.
   */
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NEVER).build();

  /**
   * Allows 1 to 32 characters, and the first must be a lowercase letter or digit: "survival-1"
   * passes, while "-x" and "Survival" fail.
   */
  public static boolean validBuildId(String id){ return id!=null && id.matches("[a-z0-9][a-z0-9_-]{0,31}"); }
  public static boolean validPackPath(String p){
    // Backslashes and colons are rejected outright, so only forward-slash relative paths with no
    // drive prefix get through.
    if(p==null || p.length()>220 || p.isEmpty() || p.indexOf('\\')>=0 || p.indexOf(':')>=0) return false;
    String[] parts=p.split("/",-1);
    if(parts.length<2 || !Set.of("mods","config","defaultconfigs","resourcepacks","shaderpacks").contains(parts[0])) return false;
    // mods, resourcepacks and shaderpacks must be flat, so "mods/sub/x.jar" fails. config and
    // defaultconfigs may nest, as in "config/a/b.toml".
    if((parts[0].equals("mods")||parts[0].equals("resourcepacks")||parts[0].equals("shaderpacks")) && parts.length!=2) return false;
    // Any segment starting with "." is rejected, which blocks "..". Windows device names such as
    // "nul.txt" and trailing dots or spaces are also refused.
    for(String part:parts){ if(part.isEmpty()||part.startsWith(".")||!part.matches("[A-Za-z0-9()_%+ .-]+")||part.matches("(?i)(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?")||part.endsWith(".")||part.endsWith(" ")) return false; }
    String lower=p.toLowerCase(Locale.ROOT);
    // Each top folder has its own extension allowlist, compared case-insensitively.
    return switch(parts[0]){ case "mods"->lower.endsWith(".jar"); case "resourcepacks","shaderpacks"->lower.endsWith(".zip");
      default->lower.endsWith(".json")||lower.endsWith(".toml")||lower.endsWith(".cfg")||lower.endsWith(".properties")||lower.endsWith(".txt")||lower.endsWith(".yaml")||lower.endsWith(".yml")||lower.endsWith(".json5")||lower.endsWith(".ini");};
  }
  /**
   * Accepts a host name of up to 191 letters, digits, dots or hyphens, optionally followed by ":"
   * and 1 to 5 digits.
   */
  public static String safeServer(String address){ if(address==null||!address.matches("(?i)[a-z0-9][a-z0-9.-]{0,190}(?::[0-9]{1,5})?")) throw new IllegalArgumentException("Недопустимый адрес Minecraft-сервера"); return address; }
  /**
   * A missing, non-string, blank or overlong value throws an IOException naming the key.
   */
  private static String required(Map<String,Object>o,String k,int max)throws IOException{ if(!(o.get(k) instanceof String s)||s.isBlank()||s.length()>max) throw new IOException("Неверное поле каталога: "+k); return s; }

  public List<Build> fetch(Settings settings) throws Exception {
    // Resolving an absolute path replaces any path on the portal URI but keeps its scheme, host
    // and port.
    URI base=Settings.validatePortal(settings.portal), uri=base.resolve("/api/v1/launcher/builds");
    HttpResponse<String> r=http.send(HttpRequest.newBuilder(uri).GET().header("Accept","application/json").timeout(Duration.ofSeconds(15)).build(), HttpResponse.BodyHandlers.ofString());
    if(r.statusCode()!=200) throw new IOException("Каталог сборок недоступен: HTTP "+r.statusCode());
    if(r.body().length()>2_000_000) throw new IOException("Каталог слишком большой");
    Map<String,Object> root=Json.obj(Json.parse(r.body()));
    if(!(root.get("schemaVersion") instanceof Number n)||n.intValue()!=1) throw new IOException("Неизвестный формат каталога");
    List<Build> builds=new ArrayList<>(); Set<String> ids=new HashSet<>();
    // Disabled and other-version builds are skipped before counting, so the 40 limit applies
    // only to accepted builds.
    for(Object o:Json.arr(root.get("builds"))){ var b=Json.obj(o); if(Boolean.FALSE.equals(b.get("enabled"))) continue;
      // Duplicate IDs throw even if the second entry would later be skipped for its version,
      // because the ID is registered before the version check.
      String id=required(b,"id",32); if(!validBuildId(id)||!ids.add(id)) throw new IOException("Недопустимый ID сборки");
      // Builds for any other Minecraft or Forge version are skipped silently, and only kept builds
      // count toward the limit of 40.
      String mc=required(b,"minecraft",20), forge=required(b,"forge",20); if(!"1.20.1".equals(mc)||!"47.4.10".equals(forge)) continue; if(builds.size()>=40) throw new IOException("Слишком много сборок");
      String server=safeServer(required(b,"serverAddress",200)); List<PackFile> files=new ArrayList<>(); Set<String> paths=new HashSet<>(); long total=0;
      // Paths are deduplicated case-insensitively, so "mods/A.jar" plus "mods/a.jar" throws. A
      // size must be a whole number from 0 to 500 MiB, so 1.5 fails the doubleValue check. The
      // build may total at most 5 GiB across at most 1500 files.
      for(Object fo:Json.arr(b.get("files"))){ var f=Json.obj(fo); String path=required(f,"path",220); if(!validPackPath(path)||!paths.add(path.toLowerCase(Locale.ROOT))) throw new IOException("Небезопасный путь сборки: "+path); String sh=required(f,"sha256",64); if(!sh.matches("[a-f0-9]{64}")) throw new IOException("Неверный SHA256: "+path); if(!(f.get("size") instanceof Number sn)) throw new IOException("Неверный размер файла"); long s=sn.longValue(); if(s<0||s>500L*1024*1024||sn.doubleValue()!=s) throw new IOException("Слишком большой файл"); total+=s; if(total>5L*1024*1024*1024||files.size()>=1_500) throw new IOException("Сборка слишком большая"); files.add(new PackFile(path,s,sh)); }
      // description is optional: a missing one becomes "", and non-string values are turned into
      // text with String.valueOf.
      builds.add(new Build(id,required(b,"name",70),String.valueOf(b.getOrDefault("description","")),mc,forge,required(b,"serverName",70),server,List.copyOf(files)));
    }
    return List.copyOf(builds);
  }

  /**
   * Streams the file in 64 KiB blocks and returns lowercase hex.
   */
  private static String digest(Path p) throws IOException { try(InputStream in=Files.newInputStream(p)){ MessageDigest md=MessageDigest.getInstance("SHA-256"); byte[] b=new byte[65536]; int r; while((r=in.read(b))>=0) if(r>0) md.update(b,0,r); return HexFormat.of().formatHex(md.digest()); } catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);} }
  /**
   * "mods/x.jar" maps to managedMods/x.jar, and other paths resolve under the game folder. Every
   * ancestor up to the base is checked, so a symlinked folder anywhere on the path throws.
   */
  private static Path destination(LocalPaths paths,String rel) throws IOException { Path base=rel.startsWith("mods/")?paths.managedMods:paths.game, out=base.resolve(rel.startsWith("mods/")?rel.substring(5):rel).toAbsolutePath().normalize(); Path b=base.toAbsolutePath().normalize(); if(!out.startsWith(b)) throw new IOException("Неверный путь назначения"); for(Path p=out; p!=null && p.startsWith(b); p=p.getParent()) if(Files.isSymbolicLink(p)) throw new IOException("Ссылка запрещена: "+p); return out; }
  /**
   * A missing file yields empty Properties, so on a first sync any existing file with a differing
   * hash counts as user-edited.
   */
  private static Properties tracked(Path p) throws IOException { Properties pr=new Properties(); if(Files.isRegularFile(p)) try(InputStream in=Files.newInputStream(p)){pr.load(in);} return pr; }

  public SyncResult sync(Settings settings,Build build,LocalPaths paths,Consumer<String> progress)throws Exception{
    if(!validBuildId(build.id())) throw new IOException("Неверная сборка"); paths.ensure(); Path meta=paths.instance.resolve("piv-server-pack.properties");
    Properties old=tracked(meta), fresh=new Properties(); Set<String> current=new HashSet<>(); int downloaded=0, same=0, preserved=0; List<String> warnings=new ArrayList<>();
    URI base=Settings.validatePortal(settings.portal); int done=0;
    // current gathers the catalog paths so that the cleanup loop below can find files dropped from
    // the build.
    for(PackFile f:build.files()){ if(!validPackPath(f.path())) throw new IOException("Опасный путь в каталоге"); current.add(f.path()); Path out=destination(paths,f.path()); String prevHash=old.getProperty(f.path());
      // A file whose hash differs from the last deployed one was edited by the user and is left alone
      if(Files.isRegularFile(out)){ String cur=digest(out); if(cur.equalsIgnoreCase(f.sha256())){ fresh.setProperty(f.path(),f.sha256()); same++; done++; progress.accept("Файлы сборки: "+done+" / "+build.files().size()); continue;} if(prevHash==null || !cur.equalsIgnoreCase(prevHash)){ warnings.add("Сохранён изменённый пользователем файл: "+f.path()); preserved++; done++; continue; } }
      // This point is reached only when the file is absent or still matches the hash last
      // deployed. "%" is escaped before the space so that "%20" is not escaped twice.
      URI uri=base.resolve("/api/v1/launcher/files/"+build.id()+"/"+f.path().replace("%","%25").replace(" ","%20")); if(!base.getHost().equalsIgnoreCase(uri.getHost())) throw new IOException("Попытка загрузки с другого хоста");
      // The temp file sits beside the target, so the final move stays in one folder and can
      // usually be atomic.
      Path tmp=out.resolveSibling(out.getFileName()+".piv-download.tmp"); Files.createDirectories(out.getParent());
      // The download stops as soon as it exceeds the declared size. Only a file whose size and
      // hash both match replaces the target, and finally removes the temp file on any failure.
      try{ HttpResponse<InputStream> r=http.send(HttpRequest.newBuilder(uri).GET().timeout(Duration.ofMinutes(15)).build(), HttpResponse.BodyHandlers.ofInputStream()); if(r.statusCode()!=200){r.body().close(); throw new IOException("HTTP "+r.statusCode()+": "+f.path());} long n=0; try(InputStream in=r.body(); OutputStream os=Files.newOutputStream(tmp)){ byte[] b=new byte[65536]; int rd; while((rd=in.read(b))!=-1){n+=rd; if(n>f.size())throw new IOException("Превышен заявленный размер "+f.path()); os.write(b,0,rd);} } if(n!=f.size()||!digest(tmp).equalsIgnoreCase(f.sha256())) throw new IOException("SHA256/размер файла не совпал: "+f.path()); try{Files.move(tmp,out,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(tmp,out,StandardCopyOption.REPLACE_EXISTING);} } finally { Files.deleteIfExists(tmp); }
      fresh.setProperty(f.path(),f.sha256()); downloaded++; done++; progress.accept("Файлы сборки: "+done+" / "+build.files().size()); }
    // A file dropped from the build is deleted only if it still has its deployed hash; an edited
    // copy is kept with a warning.
    for(String oldPath:old.stringPropertyNames()) if(!current.contains(oldPath) && validPackPath(oldPath)){ Path out=destination(paths,oldPath); if(Files.isRegularFile(out) && digest(out).equalsIgnoreCase(old.getProperty(oldPath))) Files.delete(out); else if(Files.exists(out)) warnings.add("Пользовательский файл оставлен: "+oldPath); }
    // Preserved files were never put into fresh, so they leave tracking and later syncs keep
    // treating them as user files.
    Path tmp=meta.resolveSibling("piv-server-pack.properties.tmp"); try(OutputStream os=Files.newOutputStream(tmp)){fresh.store(os,"PIV pack managed SHA256 (only files deployed by PIV)");} try{Files.move(tmp,meta,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(tmp,meta,StandardCopyOption.REPLACE_EXISTING);} return new SyncResult(downloaded,same,preserved,List.copyOf(warnings));
  }
}
