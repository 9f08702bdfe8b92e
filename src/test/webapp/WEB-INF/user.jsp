<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<p>User: ${fn:escapeXml(user)}</p>
