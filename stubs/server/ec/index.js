// A static resource of the portal, unpacked by the app from ec.zip.
console.log("ec resources loaded");
