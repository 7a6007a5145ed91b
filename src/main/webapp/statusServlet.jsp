<%@ page contentType="text/html; charset=UTF-8" session="true" %>
<%-- the HTML view of StatusServlet (/servlet/status): shows the values it puts into the session --%>
<html>
<head><title>Server status</title></head>
<body>
<h1>Server status of node ${sessionScope.thisNodeName}</h1>
<table border="1">
<tr><td>Maintenance mode</td><td>${sessionScope.maintenanceMode}</td></tr>
<tr><td>All nodes in maintenance mode</td><td>${sessionScope.allNodesInMM}</td></tr>
<tr><td>Maintenance mode details</td><td>${sessionScope.maintenanceModeDetails}</td></tr>
<tr><td>JVM memory total / used / free</td><td>${sessionScope.memoryTotal} / ${sessionScope.memoryUsed} / ${sessionScope.memoryFree}</td></tr>
<tr><td>System memory total / used / free</td><td>${sessionScope.memorySystemTotal} / ${sessionScope.memorySystemUsed} / ${sessionScope.memorySystemFree}</td></tr>
<tr><td>Swap total / used / free</td><td>${sessionScope.swapTotal} / ${sessionScope.swapUsed} / ${sessionScope.swapFree}</td></tr>
<tr><td>Workflow threads max / running / waiting</td><td>${sessionScope.isMaxThreads} / ${sessionScope.isRunningThreads} / ${sessionScope.isWaitingThreads}</td></tr>
<tr><td>CPU usage</td><td>${sessionScope.cpuUsage}</td></tr>
</table>
</body>
</html>
