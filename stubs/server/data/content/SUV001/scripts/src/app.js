// Calls into the app through the "AnalyticsWebInterface" bridge.
function show(text) {
  document.getElementById('answer').textContent = text;
}

function start() {
  if (typeof deviceId !== 'undefined') {
    document.getElementById('device').textContent = 'Device ' + deviceId + ', content version ' + version;
  }
  AnalyticsWebInterface.logEvent('page_open', JSON.stringify({page: 'index', online: AnalyticsWebInterface.checkOnline() ? 1 : 0}));
}

function signIn() {
  var userid = document.getElementById('userid').value;
  AnalyticsWebInterface.setUserProperty('userid', userid);
  show(AnalyticsWebInterface.convertStringToBase(userid, document.getElementById('password').value));
}

function visit() {
  var sapCode = document.getElementById('sapcode').value;
  var account = document.getElementById('account').value;
  if (AnalyticsWebInterface.checkOnline()) {
    show(AnalyticsWebInterface.GetDSCProfile(sapCode, account));
  } else {
    AnalyticsWebInterface.SaveCustomerActivity(JSON.stringify({CustomerId: account, Source: 'Tablet', Date: new Date().toISOString().slice(0, 10)}));
    show('Saved: it is sent when the tablet is online');
  }
}
