' Restarts the EasyFileServer service as administrator through its service manager (NSSM).
Set shell = CreateObject("Shell.Application")
shell.ShellExecute "C:\EasyFileEmployer\App\EasyFileServer\karaf\win64\nssm.exe", "restart EasyFileServer", "", "runas", 0
