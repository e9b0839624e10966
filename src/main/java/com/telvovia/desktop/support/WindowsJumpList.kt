/*
 * Builds the app's Windows Jump List and sets APP_ID on matching Start menu shortcuts by running
 * an embedded PowerShell script as a child process. refreshInBackground checks the OS and the
 * executable path, then hands the work to build on a daemon thread, so the caller never waits.
 * build passes the exe path, APP_ID, the upgrade flag and the four labels to the script through
 * KTD_JL_* environment variables and captures the script's output in jumplist.log. The script
 * first tags each .lnk under the user's Start Menu Programs folder whose TargetPath equals the exe
 * exactly, skipping any shortcut that throws. It then commits a task list in which each entry
 * relaunches the exe with an --action= argument.
 */
package com.telvovia.desktop.support

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Publishes a Jump List for the running exe and tags the Start menu shortcuts that point at it
// with APP_ID as their AppUserModelID. The work is done by a PowerShell script in the background.
object WindowsJumpList {

    /**
     * The same string is written to the matching shortcuts and passed to SetAppID on the
     * destination list, so both carry one identical ID.
     */
    const val APP_ID = "LittleBirdTradingLLC.TelvoVia"

    /**
     * Each label becomes the title of one Jump List task, in the order upgrade, log, plan, goals;
     * upgrade is used only when showUpgrade is true, so with false the list has three tasks.
     */
    data class Labels(val upgrade: String, val log: String, val plan: String, val goals: String)

    /**
     * Each guard below returns silently, so on any non-qualifying setup the call does nothing and
     * reports nothing.
     */
    fun refreshInBackground(showUpgrade: Boolean, labels: Labels) {
        /**
         * A missing os.name property becomes an empty string and fails the check, so this returns
         * instead of throwing.
         */
        if (!System.getProperty("os.name").orEmpty().lowercase().contains("win")) return
        /**
         * Proceeds only when distributionMedium() returns exactly "windows".
         */
        if (distributionMedium() != "windows") return
        /**
         * command() is an Optional; when the OS does not expose the executable path, it maps to
         * null and the method returns.
         */
        val exe = ProcessHandle.current().info().command().orElse(null) ?: return
        /**
         * The script compares shortcut targets against this exact string, and every task launches
         * it; e.g. a path ending in ".EXE" passes, while one without that suffix stops here.
         */
        if (!exe.endsWith(".exe", ignoreCase = true)) return
        /**
         * A daemon thread does not keep the JVM alive, so shutdown never waits for a slow or hung
         * PowerShell run.
         */
        thread(name = "jump-list", isDaemon = true) { build(exe, showUpgrade, labels) }
    }

    /**
     * The default dataDirectory is evaluated when build is called, which happens on the jump-list
     * thread, not the caller's.
     */
    private fun build(
        exe: String,
        showUpgrade: Boolean,
        labels: Labels,
        dataDirectory: File = AppStorageDirectory.resolve(),
    ) {
        // Receives the script's combined stdout and stderr; it is deleted after a clean run, so a
        // file left behind records a timeout, a nonzero exit or a Java-side exception.
        val trace = File(dataDirectory, "jumplist.log")
        // Covers failures such as powershell.exe not starting or the wait being interrupted.
        try {
            // The directory must exist before start(), since the output redirect opens this file
            // and would otherwise fail.
            dataDirectory.mkdirs()
            // Windows PowerShell is called by absolute path under SystemRoot instead of through
            // PATH; C:\Windows is the fallback when the variable is unset.
            val systemRoot = System.getenv("SystemRoot") ?: "C:\\Windows"
            // -EncodedCommand takes Base64 of UTF-16LE text, which lets the multi-line script with
            // its quotes and here-string pass as a single argument without command-line escaping.
            val encoded = Base64.getEncoder().encodeToString(SCRIPT.toByteArray(Charsets.UTF_16LE))
            // -NoProfile keeps user profile scripts out of the run, -NonInteractive prevents
            // prompts that would stall the wait below, and Bypass keeps the execution policy from
            // blocking the script.
            val process = ProcessBuilder(
                "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\powershell.exe",
                "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-EncodedCommand", encoded,
            )
                .redirectErrorStream(true)
                .redirectOutput(trace)
                .apply {
                    // Values go in as environment variables, so labels with spaces or quotes reach
                    // the script unescaped; PSModulePath is pinned to the system module folder,
                    // and the upgrade flag is "1" or "0" because the script tests it with -eq '1'.
                    environment() += mapOf(
                        "PSModulePath" to "$systemRoot\\System32\\WindowsPowerShell\\v1.0\\Modules",
                        "KTD_JL_EXE" to exe,
                        "KTD_JL_APPID" to APP_ID,
                        "KTD_JL_UPGRADE" to if (showUpgrade) "1" else "0",
                        "KTD_JL_L_UPGRADE" to labels.upgrade,
                        "KTD_JL_L_LOG" to labels.log,
                        "KTD_JL_L_PLAN" to labels.plan,
                        "KTD_JL_L_GOALS" to labels.goals,
                    )
                }
                .start()
            // Blocks this background thread for at most 60 seconds; false means the process is
            // still running.
            val finished = process.waitFor(60, TimeUnit.SECONDS)
            // exitValue() is only called once the process has finished, since it throws otherwise;
            // a timed-out PowerShell is killed, and jumplist.log is deleted only after a clean
            // exit.
            if (finished && process.exitValue() == 0) trace.delete() else process.destroyForcibly()
        } catch (e: Exception) {
            // Best effort: leave the error in the log file.
            runCatching { trace.writeText(e.toString()) }
        }
    }

    // PowerShell script; its C# part is compiled by Add-Type and drives the shell COM interfaces.
    // The settings come in through the KTD_JL_* environment variables.
    private val SCRIPT = """
${'$'}ErrorActionPreference = 'Stop'
Add-Type -TypeDefinition @'
using System;
using System.Runtime.InteropServices;
using System.Runtime.InteropServices.ComTypes;
namespace Ktd {
  [StructLayout(LayoutKind.Sequential)] public struct PropertyKey { public Guid fmtid; public uint pid; }
  [StructLayout(LayoutKind.Sequential)] public struct PropVariant { public ushort vt; ushort r1; ushort r2; ushort r3; public IntPtr p; public IntPtr p2; }
  [ComImport, Guid("886D8EEB-8CF2-4446-8D02-CDBA1DBDCF99"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  public interface IPropertyStore {
    uint GetCount(); void GetAt(uint i, out PropertyKey k);
    void GetValue(ref PropertyKey k, out PropVariant v); void SetValue(ref PropertyKey k, ref PropVariant v); void Commit();
  }
  [ComImport, Guid("000214F9-0000-0000-C000-000000000046"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  public interface IShellLinkW {
    void GetPath([MarshalAs(UnmanagedType.LPWStr)] System.Text.StringBuilder f, int n, IntPtr fd, uint fl);
    void GetIDList(out IntPtr p); void SetIDList(IntPtr p);
    void GetDescription([MarshalAs(UnmanagedType.LPWStr)] System.Text.StringBuilder s, int n);
    void SetDescription([MarshalAs(UnmanagedType.LPWStr)] string s);
    void GetWorkingDirectory([MarshalAs(UnmanagedType.LPWStr)] System.Text.StringBuilder s, int n);
    void SetWorkingDirectory([MarshalAs(UnmanagedType.LPWStr)] string s);
    void GetArguments([MarshalAs(UnmanagedType.LPWStr)] System.Text.StringBuilder s, int n);
    void SetArguments([MarshalAs(UnmanagedType.LPWStr)] string s);
    void GetHotkey(out short h); void SetHotkey(short h);
    void GetShowCmd(out int c); void SetShowCmd(int c);
    void GetIconLocation([MarshalAs(UnmanagedType.LPWStr)] System.Text.StringBuilder s, int n, out int i);
    void SetIconLocation([MarshalAs(UnmanagedType.LPWStr)] string s, int i);
    void SetRelativePath([MarshalAs(UnmanagedType.LPWStr)] string s, uint r);
    void Resolve(IntPtr h, uint f);
    void SetPath([MarshalAs(UnmanagedType.LPWStr)] string s);
  }
  [ComImport, Guid("00021401-0000-0000-C000-000000000046"), ClassInterface(ClassInterfaceType.None)] public class ShellLink { }
  [ComImport, Guid("92CA9DCD-5622-4BBA-A805-5E9F541BD8C9"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  public interface IObjectArray {
    uint GetCount(); void GetAt(uint i, ref Guid riid, [MarshalAs(UnmanagedType.Interface)] out object o);
  }
  [ComImport, Guid("5632B1A4-E38A-400A-928A-D4CD63230295"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  public interface IObjectCollection {
    uint GetCount(); void GetAt(uint i, ref Guid riid, [MarshalAs(UnmanagedType.Interface)] out object o);
    void AddObject([MarshalAs(UnmanagedType.Interface)] object o); void AddFromArray(IObjectArray a);
    void RemoveObjectAt(uint i); void Clear();
  }
  [ComImport, Guid("2D3468C1-36A7-43B6-AC24-D3F02FD9607A"), ClassInterface(ClassInterfaceType.None)] public class EnumerableObjectCollection { }
  [ComImport, Guid("6332DEBF-87B5-4670-90C0-5E57B408A49E"), InterfaceType(ComInterfaceType.InterfaceIsIUnknown)]
  public interface ICustomDestinationList {
    void SetAppID([MarshalAs(UnmanagedType.LPWStr)] string id);
    void BeginList(out uint min, ref Guid riid, [MarshalAs(UnmanagedType.Interface)] out object removed);
    void AppendCategory([MarshalAs(UnmanagedType.LPWStr)] string c, IObjectArray items);
    void AppendKnownCategory(int c);
    void AddUserTasks(IObjectArray tasks);
    void CommitList(); void GetRemovedDestinations(ref Guid riid, [MarshalAs(UnmanagedType.Interface)] out object o);
    void DeleteList([MarshalAs(UnmanagedType.LPWStr)] string id); void AbortList();
  }
  [ComImport, Guid("77F10CF0-3DB5-4966-B520-B7C54FD35ED6"), ClassInterface(ClassInterfaceType.None)] public class DestinationList { }

  public static class JumpList {
    static PropVariant Str(string s) { PropVariant v = new PropVariant(); v.vt = 31; v.p = Marshal.StringToCoTaskMemUni(s); return v; }
    static PropertyKey Key(string g, uint pid) { PropertyKey k = new PropertyKey(); k.fmtid = new Guid(g); k.pid = pid; return k; }

    static IShellLinkW Task(string exe, string args, string title) {
      IShellLinkW link = (IShellLinkW)new ShellLink();
      link.SetPath(exe); link.SetArguments(args); link.SetIconLocation(exe, 0);
      IPropertyStore store = (IPropertyStore)link;
      PropertyKey titleKey = Key("F29F85E0-4FF9-1068-AB91-08002B27B3D9", 2);
      PropVariant value = Str(title);
      store.SetValue(ref titleKey, ref value); store.Commit();
      return link;
    }

    public static void Build(string exe, string appId, bool upgrade, string lUpgrade, string lLog, string lPlan, string lGoals) {
      IObjectCollection tasks = (IObjectCollection)new EnumerableObjectCollection();
      if (upgrade) tasks.AddObject(Task(exe, "--action=upgrade", lUpgrade));
      tasks.AddObject(Task(exe, "--action=log", lLog));
      tasks.AddObject(Task(exe, "--action=plan", lPlan));
      tasks.AddObject(Task(exe, "--action=goals", lGoals));
      ICustomDestinationList list = (ICustomDestinationList)new DestinationList();
      list.SetAppID(appId);
      uint min; Guid iid = new Guid("92CA9DCD-5622-4BBA-A805-5E9F541BD8C9"); object removed;
      list.BeginList(out min, ref iid, out removed);
      list.AddUserTasks((IObjectArray)tasks);
      list.CommitList();
    }

    // Gives the Start menu shortcut that starts this exe an explicit AppUserModelID.
    public static void TagShortcut(string lnkPath, string appId) {
      IShellLinkW link = (IShellLinkW)new ShellLink();
      IPersistFile file = (IPersistFile)link;
      file.Load(lnkPath, 2);
      IPropertyStore store = (IPropertyStore)link;
      PropertyKey idKey = Key("9F4C2855-9F79-4B39-A8D0-E1D42DE1D5F3", 5);
      PropVariant value = Str(appId);
      store.SetValue(ref idKey, ref value); store.Commit();
      file.Save(lnkPath, true);
    }
  }
}
'@
${"$"}exe = ${"$"}env:KTD_JL_EXE
${"$"}shell = New-Object -ComObject WScript.Shell
${"$"}menu = Join-Path ${'$'}env:APPDATA 'Microsoft\Windows\Start Menu\Programs'
Get-ChildItem -LiteralPath ${"$"}menu -Filter '*.lnk' -Recurse -ErrorAction SilentlyContinue | ForEach-Object {
    try {
        if (${"$"}shell.CreateShortcut(${"$"}_.FullName).TargetPath -eq ${"$"}exe) { [Ktd.JumpList]::TagShortcut(${"$"}_.FullName, ${"$"}env:KTD_JL_APPID) }
    } catch { }
}
[Ktd.JumpList]::Build(${"$"}exe, ${"$"}env:KTD_JL_APPID, (${"$"}env:KTD_JL_UPGRADE -eq '1'), ${"$"}env:KTD_JL_L_UPGRADE, ${"$"}env:KTD_JL_L_LOG, ${"$"}env:KTD_JL_L_PLAN, ${"$"}env:KTD_JL_L_GOALS)
""".trimIndent()
}
