[SETTINGS]
SafMode=1
TraceLog=0
VolumeMusic=8
VolumeAds=10
SubscriptionEndDate=12/31/2030
Channels=2
AudioQuality=0
UnlimitedDownloadList=0
RebootHour=-1
Version=1
Countdown=0
[SCHEDULE]
DateTimeLastUpdated=12/01/2026 08:00:00
[ADS]
Ads=1
IAds=0
[TRACK]
CatalogId=9001
Title=Streamed track
Url=/str/music/9001.mp3
Length=4
Volume=8
