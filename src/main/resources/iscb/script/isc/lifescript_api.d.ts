/** Functions every script can call. */
declare function now(): Date;
declare function log(msg: string): void;
declare function isEmpty(value: any): boolean;
declare function parseJson(text: string): any;
declare function toJson(value: any): string;
declare function isQname(name: string): boolean;
