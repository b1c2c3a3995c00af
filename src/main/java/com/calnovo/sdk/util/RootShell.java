/*
 * Runs shell commands by starting a su or sh process, writing the commands to its standard input
 * followed by exit, and optionally collecting standard output and error. checkRootPermission and
 * runCommand both go through runCommands, which packs the exit status and any captured text into a
 * CommandResult. The streams it opens are closed and the process is destroyed in a finally block
 * before the result is returned.
 */
package com.calnovo.sdk.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class RootShell {
    /**
     * 检查是否有ROOT权限
     * @return true的话，就有ROOT权限了
     */
    public static boolean checkRootPermission() {
        // No output is read here; the result is true only when su starts and the echo ends with
        // exit status 0, and a failure to launch su leaves the code at -1, which gives false.
        CommandResult result = runCommand("echo root", true, false);
        if(result.exitCode == 0) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * 执行单条命令
     * @param command 命令语句
     * @param isRoot 是否需要ROOT权限
     * @param getMessage 是否需要获取执行结果
     * @return 一个CommandResult对象
     */
    public static CommandResult runCommand(String command,boolean isRoot,boolean getMessage) {
        String[] commands = {command};
        return runCommands(commands, isRoot, getMessage);
    }

    /**
     * 执行一组命令
     * @param commands 需要执行的命令数组
     * @param isRoot 是否需要ROOT权限
     * @param getMessage 是否需要获取执行结果
     * @return 一个CommandResult对象
     */
    public static CommandResult runCommands(String[] commands,boolean isRoot,boolean getMessage){
        DataOutputStream dos = null;

        // A null or empty array returns exit code -1 with both messages null, without starting a
        // process.
        if(commands == null || commands.length == 0){
            return new CommandResult(-1, null, null);
        }

        int exitCode = -1;
        Process process = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        BufferedReader successReader = null;
        BufferedReader errorReader = null;
        try {
            // isRoot only picks which shell starts; the commands are then read and run by that
            // shell, not passed as arguments to exec.
            process = Runtime.getRuntime().exec(isRoot?"su":"sh");
            dos = new DataOutputStream(process.getOutputStream());
            // Null entries are skipped; each command is encoded in the platform default charset
            // and ended with a newline, so the shell runs it as its own line.
            for(String command : commands){
                if(command == null){
                    continue;
                }
                dos.write(command.getBytes());
                dos.writeBytes("\n");
                dos.flush();
            }
            // The trailing exit makes the shell terminate after the last command, which lets the
            // output reads reach end of stream and lets waitFor return.
            dos.writeBytes("exit\n");
            dos.flush();

            // When getMessage is false, both messages stay null in the result.
            if(getMessage){
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();

                successReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String tmpStr;

                // Lines are joined without separators, so output lines "a" and "b" become "ab";
                // standard output is read to its end before standard error is read.
                while((tmpStr = successReader.readLine()) != null){
                    successMsg.append(tmpStr);
                }
                while((tmpStr = errorReader.readLine()) != null){
                    errorMsg.append(tmpStr);
                }
            }
            // Waited for once the output is read, so a full pipe can't hold the shell. The result is the
            // exit status of the shell itself, which follows its last command. It stays -1 if any
            // exception occurs first.
            exitCode = process.waitFor();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The streams are closed before the process is destroyed, and this cleanup runs
            // whether or not an exception occurred.
            try {
                if(dos != null) dos.close();
                if(successReader != null) successReader.close();
                if(errorReader != null) errorReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(process != null) process.destroy();
        }
        return new CommandResult(exitCode, successMsg==null ? null : successMsg.toString(), errorMsg==null ? null : errorMsg.toString());
    }

    /**
     * exitCode is -1 when the command list was empty or an exception stopped the run before
     * waitFor.
     */
    public static class CommandResult{
        public int exitCode;
        public String successMsg;
        public String errorMsg;

        public CommandResult(int exitCode, String successMsg, String errorMsg) {
            this.exitCode = exitCode;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }
    }
}
