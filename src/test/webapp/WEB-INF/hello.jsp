<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<p>Hello, ${fn:escapeXml(name)}!</p>
