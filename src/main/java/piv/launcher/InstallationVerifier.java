/*
 * Checks, without changing anything, that an installed Minecraft 1.20.1 and its Forge profile
 * match their version metadata on disk. verify() reads the vanilla profile, then checks the client
 * jar, the libraries, the asset index, every distinct asset object and finally the Forge profile's
 * libraries. Each file goes through check(), which counts it and passes missing or mismatched
 * files to issue(); these counters are instance fields reset at the start of each verify call. Bad
 * hashes, unsafe paths or bad index ids in the metadata throw IOException instead of being
 * counted.
 */
package piv.launcher;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Read-only verifier of installed game files against the available SHA-1 checksums. */
public final class InstallationVerifier {
  private final LocalPaths p;
  /**
   * checked counts every check() call, missing files included, while broken also counts metadata
   * problems such as a missing JSON, so broken can exceed checked.
   */
  private int checked, broken;
  private final List<String> examples = new ArrayList<>();
  public record Result(int checked, int broken, List<String> examples) {
    /**
     * With zero problems the success text is used; otherwise the stored examples are listed, at
     * most eight even when broken is larger.
     */
    public String message() { return broken == 0 ? "Проверка завершена! Проверено файлов: " + checked + ". Ошибок не найдено.\nЭто проверка игровых файлов по доступным контрольным суммам, не проверка совместимости всех модов." : "Проверено файлов: "+checked+". Отсутствуют или повреждены: "+broken+".\n\n"+String.join("\n",examples)+"\n\nЧтобы восстановить файлы, повтори установку Minecraft или Forge в Настройках.\nЛичные моды и шейдеры не удаляются."; }
  }
  public InstallationVerifier(LocalPaths p){this.p=p;}
  /**
   * Every problem is counted but only the first eight become bullet lines, so 12 problems give
   * broken 12 and eight examples.
   */
  private void issue(String msg){broken++; if(examples.size()<8) examples.add("• "+msg);}
  /**
   * Reads in 64 KiB chunks and returns lower-case hex, which check() compares case-insensitively.
   */
  private static String digest(Path f) throws Exception { MessageDigest d=MessageDigest.getInstance("SHA-1"); try(InputStream in=new BufferedInputStream(Files.newInputStream(f))){ byte[] b=new byte[65536]; int n;while((n=in.read(b))!=-1)d.update(b,0,n);} return HexFormat.of().formatHex(d.digest()); }
  /**
   * A null or blank hash means only existence is tested; a hash failing validSha1 is a metadata
   * error and throws rather than counting as broken.
   */
  private void check(Path f,String sha1,String label) throws Exception { checked++; if(!Files.isRegularFile(f)){ issue("Нет файла: "+label); return;} if(sha1!=null&&!sha1.isBlank()){ if(!MinecraftInstaller.validSha1(sha1)) throw new IOException("Неверный SHA-1 в метаданных: "+label); if(!sha1.equalsIgnoreCase(digest(f))) issue("Повреждён: "+label); } }
  /**
   * Returns null after recording an issue when the file is missing or unparsable; a top-level
   * value that is not an object fails the Map cast, and that ClassCastException is caught as
   * invalid JSON.
   */
  @SuppressWarnings("unchecked") private Map<String,Object> readJson(Path f) throws IOException { if(!Files.isRegularFile(f)){ issue("Нет метаданных: "+f.getFileName()); return null;} try{ return (Map<String,Object>)Json.parse(Files.readString(f,StandardCharsets.UTF_8)); }catch(RuntimeException e){ issue("Неверный JSON: "+f.getFileName()); return null; } }
  /**
   * Entries without downloads are located from their Maven name and checked for existence only.
   * The natives key takes natives.windows with ${arch} set to 64 when os.arch contains 64, so
   * natives-windows-${arch} on amd64 becomes natives-windows-64. n counts only entries with
   * downloads and logs every 30th.
   */
  @SuppressWarnings("unchecked") private void verifyLibs(Map<String,Object> profile,Consumer<String>log) throws Exception { if(profile==null)return; int n=0; for(Object o:Json.arr(profile.getOrDefault("libraries",List.of()))){ Map<String,Object> lib=(Map<String,Object>)o; if(!MinecraftInstaller.appliesWindows(lib))continue; if(!lib.containsKey("downloads")){ if(lib.containsKey("name")){ String rel=GameLauncher.mavenPath(Json.str(lib.get("name"))); if(!MinecraftInstaller.safePath(rel))throw new IOException("Небезопасный путь библиотеки"); check(p.game.resolve("libraries").resolve(rel),null,rel);} continue;} Map<String,Object> downloads=(Map<String,Object>)lib.get("downloads"); if(downloads.containsKey("artifact"))verifyArtifact((Map<String,Object>)downloads.get("artifact")); if(downloads.containsKey("classifiers")){ Map<String,Object> cls=(Map<String,Object>)downloads.get("classifiers"); String key=null; if(lib.containsKey("natives")){ Map<String,Object>nat=(Map<String,Object>)lib.get("natives"); if(nat.containsKey("windows"))key=Json.str(nat.get("windows")).replace("${arch}", System.getProperty("os.arch","").contains("64")?"64":"32"); } if(key!=null && cls.containsKey(key))verifyArtifact((Map<String,Object>)cls.get(key)); } n++; if(n%30==0)log.accept("Проверяем библиотеки: "+n); } }
  @SuppressWarnings("unchecked") private void verifyArtifact(Map<String,Object> a)throws Exception{ if(!a.containsKey("path"))return; String rel=Json.str(a.get("path")); if(!MinecraftInstaller.safePath(rel))throw new IOException("Небезопасный путь библиотеки"); check(p.game.resolve("libraries").resolve(rel),a.containsKey("sha1")?Json.str(a.get("sha1")):null,rel); }
  /**
   * Without a readable vanilla profile nothing else is checked. The index id must match the
   * filename pattern before joining the path, and the index is parsed only if it exists, so a
   * missing index is reported once. Objects sharing a hash are checked once, under a folder named
   * by the hash's first two characters; progress is shown against objects.size(), which includes
   * duplicates.
   */
  @SuppressWarnings("unchecked") public Result verify(Consumer<String>log) throws Exception { checked=0; broken=0; examples.clear(); Path g=p.game; log.accept("Проверяем Minecraft 1.20.1…"); Map<String,Object> v=readJson(g.resolve("versions/1.20.1/1.20.1.json")); if(v==null) return new Result(checked,broken,List.copyOf(examples)); if(!"1.20.1".equals(v.get("id")))issue("Неверная версия в профиле Minecraft"); Map<String,Object> client=(Map<String,Object>)((Map<String,Object>)v.get("downloads")).get("client"); check(g.resolve("versions/1.20.1/1.20.1.jar"),Json.str(client.get("sha1")),"Minecraft 1.20.1.jar"); verifyLibs(v,log); Map<String,Object> ai=(Map<String,Object>)v.get("assetIndex"); String id=Json.str(ai.get("id")); if(!id.matches("[A-Za-z0-9_.-]{1,64}"))throw new IOException("Некорректный индекс ресурсов"); Path idx=g.resolve("assets/indexes").resolve(id+".json"); check(idx,Json.str(ai.get("sha1")),"Индекс ресурсов "+id); if(Files.isRegularFile(idx)){ Map<String,Object> json=readJson(idx); if(json!=null){ Map<String,Object> objects=(Map<String,Object>)json.get("objects"); Set<String>hashes=new HashSet<>(); int n=0; for(Object o:objects.values()){ String h=Json.str(((Map<String,Object>)o).get("hash")); if(!MinecraftInstaller.validSha1(h))throw new IOException("Неверный хеш игрового ресурса"); if(!hashes.add(h))continue; check(g.resolve("assets/objects").resolve(h.substring(0,2)).resolve(h),h,"Ресурс "+h); n++; if(n%150==0)log.accept("Проверяем ресурсы: "+n+" / "+objects.size()); } } } log.accept("Проверяем библиотеки Forge…"); Map<String,Object> forge=readJson(g.resolve("versions/1.20.1-forge-47.4.10/1.20.1-forge-47.4.10.json")); if(forge!=null){ if(!"1.20.1".equals(forge.get("inheritsFrom")))issue("Неверная версия в профиле Forge"); verifyLibs(forge,log); } log.accept("Проверка завершена: "+checked+" файлов; проблем: "+broken); return new Result(checked,broken,List.copyOf(examples)); }
}
